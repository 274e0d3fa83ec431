package com.zendelix.showcase.modules;

import android.content.Intent;
import app.offline2.SaveOfflineDialog;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.offline.SaveOfflineService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import static com.zendelix.showcase.modules.OfflineListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

/** A tour saved from its page: the offline dialog intent the app sends to its main screen shows the save's dialog, which closes with "Saved for offline use." when the save is done. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDialogTest {
    @Test
    public void dialogFollowsTheSave() throws Exception {
        online();
        testing.ReplacementServer.featureFlags("explorer", "[\"offlineStorage\"]"); // Erik bought offline storage
        ActivityController<MainActivity> tour = signedIn("explorer", "explorer1234", "showcase-app://ooi/1001");
        ServiceController<SaveOfflineService> service = Robolectric.buildService(SaveOfflineService.class, saveIntent(tour, "Ridge walk above the lake")).create();
        Intent dialog = shadowOf(tour.get()).getNextStartedActivity();
        assertEquals("com.zendelix.showcase.OFFLINE_DIALOG_INTENT_ACTION", dialog.getAction());
        tour.newIntent(dialog); // Android hands it to the running main screen
        idle();
        SaveOfflineDialog shown = find(tour.get().getSupportFragmentManager(), SaveOfflineDialog.class);
        assertTrue("the save's dialog shows", shown != null && shown.getDialog() != null && shown.getDialog().isShowing());
        run(service);
        for (int i = 0; i < 50 && find(tour.get().getSupportFragmentManager(), SaveOfflineDialog.class) != null; i++) idle();
        assertNull("closed when done", find(tour.get().getSupportFragmentManager(), SaveOfflineDialog.class));
        assertEquals("Saved for offline use.", ShadowToast.getTextOfLatestToast());
    }
}

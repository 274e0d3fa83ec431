package com.zendelix.showcase.modules;

import android.content.Intent;
import android.net.Uri;
import androidx.appcompat.widget.Toolbar;
import app.dialog.AlertDialogFragment;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static com.zendelix.showcase.modules.OfflineListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

/** On an item's page, a user with offline access taps the download button: for a tour with two images the app asks whether to save them along and "Download" saves the tour with them; on a saved tour's page it asks to remove it and "OK" takes it off the Offline content and Offline maps lists. */
@RunWith(RobolectricTestRunner.class)
public class OfflineFromPageTest {
    @Test
    public void downloadAndRemovalAnswered() throws Exception {
        online();
        testing.ReplacementServer.featureFlags("explorer", "[\"offlineStorage\"]"); // Erik bought offline storage
        ActivityController<MainActivity> tour = signedIn("explorer", "explorer1234", "showcase-app://ooi/1002");
        MaterialDialog ask = ask(tour, "Valley cycle path");
        assertTrue(texts(ask.getWindow().getDecorView()), texts(ask.getWindow().getDecorView()).contains("Also save the 2 images"));
        DialogActionExtKt.getActionButton(ask, WhichButton.POSITIVE).performClick(); idle();
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("1002", save.getStringExtra("ooi_id"));
        assertTrue("with its images", save.getBooleanExtra("should_save_media", false));

        tour.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001")));
        save(tour, "Ridge walk above the lake");
        ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_APPLICATION_PREFERENCES)).setup();
        click(settings, R.string.preference_key_app_storage_screen);
        assertLists(settings, "Ridge walk above the lake", "Ridge walk above the lake");
        MaterialDialog remove = ask(tour, "Ridge walk above the lake");
        assertTrue(texts(remove.getWindow().getDecorView()), texts(remove.getWindow().getDecorView()).contains("Remove this content from your offline data?"));
        DialogActionExtKt.getActionButton(remove, WhichButton.POSITIVE).performClick(); idle();
        back(settings);
        assertLists(settings, "No routes yet", "No offline maps yet");
    }

    /** The offline dialog the page's download button opens, tapped again while none shows. */
    static MaterialDialog ask(ActivityController<MainActivity> controller, String title) throws InterruptedException {
        OoiDetailsFragment page = await(controller, OoiDetailsFragment.class, title);
        Toolbar toolbar = page.requireView().findViewById(R.id.toolbar);
        AlertDialogFragment dialog = null;
        for (int i = 0; i < 300 && (dialog == null || dialog.getDialog() == null); i++) {
            if (i % 40 == 0) toolbar.getMenu().performIdentifierAction(R.id.ooi_menu_download, 0);
            idle();
            dialog = find(page.getChildFragmentManager(), AlertDialogFragment.class);
        }
        return (MaterialDialog) dialog.getDialog();
    }
}

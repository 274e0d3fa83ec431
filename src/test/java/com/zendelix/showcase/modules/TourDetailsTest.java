package com.zendelix.showcase.modules;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.zendelix.showcase.MainActivity;
import app.login.ForceLoginDialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.click;
import static testing.Screens.find;
import static testing.Screens.texts;

/** A tour's page shows title, photo credit, facts and the profile section; "Read more" shows the long text; Bookmark asks a logged-out user to log in. */
@RunWith(RobolectricTestRunner.class)
public class TourDetailsTest {
    @Test
    public void tourPageShowsItsSectionsAndBookmarkAsksForLogin() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1002"))).setup();
        // the facts carry their units after a non-breaking space: 2:30 h, 23.9 mi, 689 ft
        OoiDetailsFragment tour = await(controller, OoiDetailsFragment.class, "Valley cycle path", "Anna Berg", "2:30", "23.9", "689", "Elevation profile", "Read more");
        assertFalse(texts(tour.getView()).contains("Flat route on quiet roads next to the river."));
        click(tour.getView(), "Read more");
        await(controller, OoiDetailsFragment.class, "Flat route on quiet roads next to the river.");
        // the footer's Bookmark: logged out, the login dialog comes up
        assertNull(find(controller.get().getSupportFragmentManager(), ForceLoginDialogFragment.class));
        click(tour.getView(), "Bookmark");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(controller.get().getSupportFragmentManager(), ForceLoginDialogFragment.class));
    }
}

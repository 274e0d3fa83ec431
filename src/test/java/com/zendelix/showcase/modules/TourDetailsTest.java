package com.zendelix.showcase.modules;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
        clickText(tour.getView(), "Read more");
        await(controller, OoiDetailsFragment.class, "Flat route on quiet roads next to the river.");
        // the footer's Bookmark: logged out, the login dialog comes up
        assertNull(find(controller.get().getSupportFragmentManager(), ForceLoginDialogFragment.class));
        clickText(tour.getView(), "Bookmark");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(controller.get().getSupportFragmentManager(), ForceLoginDialogFragment.class));
    }

    /** Clicks the visible text's nearest clickable view, as a finger on the text would. */
    private static void clickText(View root, String text) {
        View view = textView(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" shown");
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View textView(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}

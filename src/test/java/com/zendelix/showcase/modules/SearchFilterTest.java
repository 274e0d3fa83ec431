package com.zendelix.showcase.modules;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testing.Screens;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A new user searches a name without hits (empty state), then "ridge" (3 places), taps the Sights category chip (on, off) and the Tour chip, opens the tour. */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest {
    @Test
    public void searchFilterAndOpenDetails() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View search = Screens.search(controller, "zzz");
        await(search, "No results");
        Screens.search(controller, "ridge");
        for (String hit : new String[]{"Ridge hut", "Old chapel on the ridge", "Ridge walk above the lake"}) await(search, hit);
        View chips = search.findViewById(R.id.fragment_container_app_bar_start_filter_panel); click(await(chips, "Sights"));
        waitFor(() -> textView(search, "Ridge walk above the lake") == null); assertNull("the category chip narrows the list", textView(search, "Ridge walk above the lake"));
        click(await(chips, "Sights")); await(search, "Ridge hut"); // a second tap lifts the category
        click(await(search, "Tour"));
        waitFor(() -> textView(search, "Ridge hut") == null); assertNull("the type chip narrows the list to tours", textView(search, "Ridge hut"));
        click(await(search, "Ridge walk above the lake"));
        Screens.await(controller, OoiDetailsFragment.class, "Ridge walk above the lake", "A circular walk along the ridge");
    }

    private static View await(View root, String text) throws InterruptedException {
        waitFor(() -> textView(root, text) != null);
        if (textView(root, text) == null) throw new AssertionError("nothing shows " + text + " in " + Screens.texts(root));
        return textView(root, text);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
    }

    private static void click(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View textView(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = textView(((ViewGroup) view).getChildAt(i), text); if (found != null) return found;
        }
        return null;
    }
}

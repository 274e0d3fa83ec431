/*
 * Walks one search screen through several states, with the replacement server and startup
 * providers started. First a query with no hits must show the empty state. Then a query with hits
 * must show them below the filter chips. Then a category chip is toggled on and off, and a type
 * chip is tapped. All checks go through a local await over the search view, or over its chip
 * panel, built on a polling waitFor. Scrolling loops move the list 100 px at a time until a hit
 * becomes visible, since rows off screen are not bound.
 */
package com.zendelix.showcase.modules;

import android.os.Looper;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import app.snippets.SnippetListFragment;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new user searches a name without hits (empty state), then "ridge" (3 places, the first below the filter chips), taps the Sights category chip (on, off) and the Tours chip, opens the tour. */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest {
    @Test
    public void searchFilterAndOpenDetails() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The view returned by this first search stays the root for every later text check,
        // including after the second query.
        View search = Screens.search(controller, "zzz");
        await(search, "No results");
        Screens.search(controller, "ridge");
        for (String hit : new String[]{"Ridge hut", "Ridge walk above the lake"}) await(search, hit);
        RecyclerView rows = Screens.find(controller.get().getSupportFragmentManager(), SnippetListFragment.class).getRecyclerView();
        View chips = search.findViewById(R.id.fragment_container_app_bar_start_filter_panel); await(chips, "Sights");
        // getLocationInWindow fills x and y; the check compares row tops in window space. With the
        // chips at y=200 and 48 px tall, the first row must start at y=248 or lower.
        int[] row = new int[2], chipRow = new int[2]; rows.getChildAt(0).getLocationInWindow(row); chips.getLocationInWindow(chipRow);
        assertTrue("the first hit lies below the filter chips", row[1] >= chipRow[1] + chips.getHeight());
        for (int i = 0; i < 300 && Screens.shown(search, "Old chapel on the ridge") == null; i++) { rows.scrollBy(0, 100); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); } // the user scrolls down to the third place
        await(search, "Old chapel on the ridge");
        await(chips, "Sights"); Screens.click(chips, "Sights");
        // waitFor returns silently on timeout, so the following assertNull is what fails when the
        // chip does not narrow the list.
        waitFor(() -> Screens.shown(search, "Ridge walk above the lake") == null); assertNull("the category chip narrows the list", Screens.shown(search, "Ridge walk above the lake"));
        await(chips, "Sights"); Screens.click(chips, "Sights"); // a second tap lifts the category
        // Scrolls upward in 100 px steps, up to 300 times, until the first hit shows again after
        // the category is lifted; the recycler is looked up anew on each pass.
        for (int i = 0; i < 300 && Screens.shown(search, "Ridge hut") == null; i++) { Screens.find(controller.get().getSupportFragmentManager(), SnippetListFragment.class).getRecyclerView().scrollBy(0, -100); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); } // the user scrolls up to the first place
        await(search, "Ridge hut");
        await(chips, "Tours"); Screens.click(chips, "Tours");
        waitFor(() -> Screens.shown(search, "Ridge hut") == null); assertNull("the type chip narrows the list to tours", Screens.shown(search, "Ridge hut"));
        await(search, "Ridge walk above the lake"); Screens.click(search, "Ridge walk above the lake");
        Screens.await(controller, OoiDetailsFragment.class, "Ridge walk above the lake", "A circular walk along the ridge");
    }

    /**
     * Fails with every text shown under the root when the text never appears, so a failure report
     * shows what the screen held instead.
     */
    private static void await(View root, String text) throws InterruptedException {
        waitFor(() -> Screens.shown(root, text) != null);
        if (Screens.shown(root, text) == null) throw new AssertionError("nothing shows " + text + " in " + Screens.texts(root));
    }

    /**
     * Up to 300 passes of a looper idle plus 100 ms of sleep, about 30 s, stopping as soon as the
     * condition holds; it never throws.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
    }

}

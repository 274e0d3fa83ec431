/*
 * Checks paging of the search results list against a server answer of 60 "bench" hits. The test
 * waits for the first page and asserts exactly 50 data items. It then scrolls to the adapter's
 * last position and waits for the count to reach 60. A second scroll to the end must bind "Bench
 * 60".
 */
package com.zendelix.showcase.modules;

import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import app.snippets.SnippetListFragment;
import com.zendelix.showcase.MainActivity;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testing.Screens;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A new user searches "bench" (60 hits): the list shows the first page of 50; scrolled to its end it loads the rest, down to "Bench 60". */
@RunWith(RobolectricTestRunner.class)
public class SearchPagingTest {
    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.search(controller, "bench");
        SnippetListFragment list = Screens.await(controller, SnippetListFragment.class, "Bench 1");
        // Waits for at least 50 items but asserts exactly 50, so a first page larger than 50 also
        // fails.
        waitFor(() -> list.getListAdapter().getItemDataCount() >= 50);
        assertEquals("the first page", 50, list.getListAdapter().getItemDataCount());
        RecyclerView recycler = list.getRecyclerView();
        // Scrolling to the adapter's last position is what asks for the next page; the timed
        // idleFor advances the looper clock 300 ms so delayed work from the scroll runs.
        recycler.scrollToPosition(list.getListAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> list.getListAdapter().getItemDataCount() == 60);
        assertEquals("the next page follows at the end", 60, list.getListAdapter().getItemDataCount());
        // The new rows sit past the old end, so a second scroll is needed for "Bench 60" to be
        // bound and shown.
        recycler.scrollToPosition(list.getListAdapter().getItemCount() - 1);
        Screens.await(controller, SnippetListFragment.class, "Bench 60");
    }
    /**
     * Polls up to 300 times with an idle and 100 ms of sleep each; on timeout it returns, and the
     * assertEquals after it reports the count.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
    }
}

package com.zendelix.showcase.modules;

import android.os.Looper;
import android.view.View;

import com.zendelix.showcase.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A new user taps the drawer's search field, types a name (the suggestions name the hits' types) and picks "search"; the list shows the server's match. */
@RunWith(RobolectricTestRunner.class)
public class SearchByNameTest {

    @Test
    public void searchFieldFindsItemsByName() throws Exception {
        testing.ReplacementServer.start();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // while typing, the suggestions name each hit's type as the search chips do
        ((android.widget.EditText) testing.Screens.search(controller, null).findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.search_text)).setText("lake");
        testing.Screens.await(controller, SearchModuleFragment.class, "|Lake viewpoint|Points of interest|");
        View search = testing.Screens.search(controller, "lake");
        androidx.recyclerview.widget.RecyclerView rows = waitFor(() -> {
            app.snippets.SnippetListFragment list = testing.Screens.find(controller.get().getSupportFragmentManager(), app.snippets.SnippetListFragment.class);
            return list != null && list.getView() != null ? list.getRecyclerView() : null;
        });
        for (int i = 0; i < 300 && testing.Screens.shown(search, "Ridge walk above the lake") == null; i++) { rows.scrollBy(0, 100); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); } // the user scrolls down to the fourth of five hits
        assertNotNull("the list shows the server's tour", waitFor(() -> testing.Screens.shown(search, "Ridge walk above the lake")));
    }

    private interface Probe<T> {
        T get();
    }

    private static <T> T waitFor(Probe<T> probe) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) return value;
            Thread.sleep(100);
        }
        return probe.get();
    }
}

package com.zendelix.showcase.modules;

import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import app.snippets.SnippetListFragment;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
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
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.edit_text_start_search).performClick();
        controller.newIntent(shadowOf(controller.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        View search = Screens.find(controller.get().getSupportFragmentManager(), SearchModuleFragment.class).getView();
        EditText field = search.findViewById(R.id.search_text);
        field.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        field.setText("bench");
        Screens.await(controller, SearchModuleFragment.class, "Search for bench");
        click(text(search.findViewById(R.id.suggest_list), "Search for bench"));
        SnippetListFragment list = Screens.await(controller, SnippetListFragment.class, "Bench 1");
        waitFor(() -> list.getListAdapter().getItemDataCount() >= 50);
        assertEquals("the first page", 50, list.getListAdapter().getItemDataCount());
        RecyclerView recycler = list.getRecyclerView();
        recycler.scrollToPosition(list.getListAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> list.getListAdapter().getItemDataCount() == 60);
        assertEquals("the next page follows at the end", 60, list.getListAdapter().getItemDataCount());
        recycler.scrollToPosition(list.getListAdapter().getItemCount() - 1);
        Screens.await(controller, SnippetListFragment.class, "Bench 60");
    }
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
    }
    private static void click(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }
    private static View text(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) found = text(((ViewGroup) view).getChildAt(i), text);
        return found;
    }
}

/*
 * Checks, under Robolectric, that a submitted search term is offered again as a recent-search
 * suggestion after the main screen starts anew. The test starts the local server and startup
 * providers and opens the search screen empty, confirming that no suggestion exists yet. It then
 * searches, waits for a result, builds a second activity and waits there for the suggestion.
 * Finally it clicks the suggestion and expects the same result. The await helper drives the main
 * looper until a text shows or time runs out.
 */
package app.search;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testing.Screens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A new user searches "ridge"; the next time the app's search field is opened, "ridge" is offered as a recent search. */
@RunWith(RobolectricTestRunner.class)
public class RecentSearchTest {
    @Test
    public void submittedSearchComesBackAsSuggestion() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View search = Screens.search(controller, null);
        // The check runs before any search, so a later suggestion can only come from this test's
        // own submission.
        assertFalse("no recent search yet", Screens.texts(search.findViewById(R.id.suggest_list)).contains("Search for ridge"));
        Screens.search(controller, "ridge");
        await(search, "Ridge hut");
        View again = Screens.search(Robolectric.buildActivity(MainActivity.class).setup(), null); // a new start of the app's screen
        assertEquals("the field opens empty", "", ((EditText) again.findViewById(R.id.search_text)).getText().toString());
        // The suggestion has to come back with the field still empty, so it is read from stored
        // searches rather than from typed text.
        await(again.findViewById(R.id.suggest_list), "Search for ridge");
        Screens.click(again.findViewById(R.id.suggest_list), "Search for ridge");
        await(again, "Ridge hut");
    }

    /**
     * Polls up to 300 rounds, each idling the main looper and sleeping 100 ms, so it waits about
     * 30 seconds at most. The failure message lists every text under root to show what did appear.
     */
    private static void await(View root, String text) throws InterruptedException {
        for (int i = 0; i < 300 && Screens.shown(root, text) == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        if (Screens.shown(root, text) == null) throw new AssertionError("nothing shows " + text + " in " + Screens.texts(root));
    }
}

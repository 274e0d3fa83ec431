/*
 * Signs in and opens a tour, rates it with 4 and TEXT through the toolbar's rate action, and sends
 * the review. It polls the server's related contents until one of them holds the text. Then it
 * waits for the page's ratings preview to load the review, opens the full reviews list and scrolls
 * until the review shows. Finally it opens that review's answers screen. The loaded elements of
 * RelatedFragment.pendingChange serve both as the readiness check and as the source of the item
 * whose answers are opened.
 */
package app.avalanche;

import android.os.Looper;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.views.RatingView;
import com.zendelix.showcase.modules.CommentsAndTasksFragment;
import com.zendelix.showcase.modules.ContributionFragment;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import app.related.RelatedFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user rates a tour with a text from its page; the review reaches the server, shows in the tour's reviews (the page's ratings preview, show all) and on its answers screen. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    /**
     * A distinctive text used to find the new review on the server, in the preview's loaded data
     * and on screen.
     */
    private static final String TEXT = "Lovely ridge, muddy after rain";
    @Test
    public void writtenReviewShowsOnItsAnswersScreen() throws Exception {
        int port = testing.ReplacementServer.start(); // the manifest's port, which the app's repositories reach
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", "showcase-app://ooi/1001");
        // The second text belongs to a review already on the server, so its presence shows the
        // ratings preview has loaded.
        OoiDetailsFragment tour = testing.Screens.await(controller, OoiDetailsFragment.class, "Ridge walk above the lake", "The forest climb is steep, the hut makes up for it."); // with its ratings preview
        ContributionFragment editor = testing.Screens.opened(controller, () -> ((Toolbar) tour.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ooi_menu_rate, 0), ContributionFragment.class);
        ((RatingView) editor.requireView().findViewById(R.id.rating_view)).setRating(4.0, true);
        ((EditText) editor.requireView().findViewById(R.id.edit_text_comment)).setText(TEXT);
        // Runs the main-looper work posted by the rating and text changes before the send button
        // is clicked.
        idle();
        editor.requireView().findViewById(R.id.button_left).performClick();
        // Once the server returns TEXT, the or-assignment keeps synced true, which ends the outer
        // loop.
        boolean synced = false; String api = "http://127.0.0.1:" + port + "/api/v2/";
        for (int i = 0; i < 200 && !synced; i++) {
            idle();
            // Reads the ids listed under the first group of the tour's related contents, then
            // fetches each one and checks it for TEXT.
            for (JsonNode id : new ObjectMapper().readTree(testing.ReplacementServer.http(api + "contents/1001/related", null, null)).path(0).path("contents"))
                synced |= testing.ReplacementServer.http(api + "contents/" + id.path("id").asText(), null, null).contains(TEXT);
        }
        if (!synced) throw new AssertionError("the review did not reach the server");
        // The preview's list is a child fragment of RatingsPreviewFragment, hence the nested
        // lookup.
        RelatedFragment preview = testing.Screens.find(testing.Screens.find(controller.get().getSupportFragmentManager(), RatingsPreviewFragment.class).getChildFragmentManager(), RelatedFragment.class);
        // pendingChange is null until the preview has loaded, which holdsReview treats as not yet
        // holding the review.
        for (int i = 0; i < 300 && !holdsReview(preview); i++) idle(); // the page's preview loads its reviews again once the review is on the server
        android.view.View showAll = null; // the page's ratings preview opens the tour's reviews list, then the review's answers screen
        // idle() runs in the loop's update step. If the button never becomes shown within 300
        // passes, showAll may still be null and the click below throws.
        for (int i = 0; i < 300 && (showAll == null || !showAll.isShown()); i++, idle())
            showAll = testing.Screens.find(controller.get().getSupportFragmentManager(), RatingsPreviewFragment.class).requireView().findViewById(R.id.button_show_further_reviews);
        showAll.performClick();
        // Waits on a review already on the server, which appears near the top before any
        // scrolling.
        CommentsAndTasksFragment reviews = testing.Screens.await(controller, CommentsAndTasksFragment.class, "Clear views over the lake all the way round.");
        RelatedFragment list = testing.Screens.find(reviews.getChildFragmentManager(), RelatedFragment.class);
        androidx.recyclerview.widget.RecyclerView rows = recyclerIn(list.requireView());
        // Each pass scrolls 100 px and idles so the RecyclerView binds further rows, stopping once
        // TEXT is among the view's texts.
        for (int i = 0; i < 300 && !testing.Screens.texts(reviews.requireView()).contains(TEXT); i++, idle()) rows.scrollBy(0, 100); // the user scrolls down the list to the new review
        testing.Screens.await(controller, CommentsAndTasksFragment.class, TEXT);
        // Calls the fragment's answers handler directly for each loaded comment whose long text
        // equals TEXT; each such comment triggers it.
        for (OoiDetailed item : list.pendingChange.getAllElements()) {
            if (item instanceof Comment && TEXT.equals(((Comment) item).getTexts().getLong())) reviews.onShowAnswersClick(list, item);
        }
        testing.Screens.await(controller, CommentAnswersFragment.class, TEXT);
    }

    /**
     * Checks the loaded elements rather than views, so the review counts even if its row is not
     * yet bound.
     */
    private static boolean holdsReview(RelatedFragment list) {
        return list.pendingChange != null && list.pendingChange.getAllElements().stream().anyMatch(item -> item instanceof Comment && TEXT.equals(((Comment) item).getTexts().getLong()));
    }

    /**
     * Depth-first search in child order that returns the first RecyclerView found, or null when
     * there is none.
     */
    private static androidx.recyclerview.widget.RecyclerView recyclerIn(android.view.View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) return (androidx.recyclerview.widget.RecyclerView) view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            androidx.recyclerview.widget.RecyclerView found = recyclerIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs the due main-looper tasks, then sleeps 100 ms so background work such as network calls
     * can advance. A 200-pass loop therefore waits at least about 20 s.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

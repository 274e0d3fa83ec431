package app.avalanche;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.views.RatingView;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.modules.CommentsAndTasksFragment;
import com.zendelix.showcase.modules.ContributionFragment;
import com.zendelix.showcase.modules.OoiDetailsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.robolectric.Shadows.shadowOf;

/** A signed-in user rates a tour with a text from its page; the review reaches the server and its answers screen shows the text. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    private static final String TEXT = "Lovely ridge, muddy after rain";
    private static final com.fasterxml.jackson.databind.ObjectMapper JSON = new com.fasterxml.jackson.databind.ObjectMapper();

    @After
    public void signOut() throws Exception {
        RepositoryManager.instance(RuntimeEnvironment.getApplication()).logoutUser().sync();
        for (int i = 0; i < 50 && app.livedata.UserDataSource.FACTORY.getInstance(RuntimeEnvironment.getApplication()).getValue() != null; i++) idle();
    }

    @Test
    public void writtenReviewShowsOnItsAnswersScreen() throws Exception {
        int port = testing.ReplacementServer.start();
        testing.StartupProviders.start();
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("demo", "demo1234").sync();
        RepositoryManager.instance(RuntimeEnvironment.getApplication()).requestCommunitySync();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001"))).setup();
        for (int i = 0; i < 100 && app.livedata.UserDataSource.FACTORY.getInstance(RuntimeEnvironment.getApplication()).getValue() == null; i++) idle();
        OoiDetailsFragment tour = testing.Screens.await(controller, OoiDetailsFragment.class, "Ridge walk above the lake");
        ContributionFragment editor = null;
        for (int i = 0; i < 100 && (editor == null || editor.getView() == null); i++) {
            if (editor == null) ((Toolbar) tour.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ooi_menu_rate, 0);
            idle();
            editor = testing.Screens.find(controller.get().getSupportFragmentManager(), ContributionFragment.class);
        }
        if (editor == null) throw new AssertionError("no review editor");
        for (int i = 0; i < 30; i++) idle();
        ((RatingView) editor.requireView().findViewById(R.id.rating_view)).setRating(4.0, true);
        ((EditText) editor.requireView().findViewById(R.id.edit_text_comment)).setText(TEXT);
        idle();
        editor.requireView().findViewById(R.id.button_left).performClick();
        String base = "http://127.0.0.1:" + port + "/api/v2/";
        String review = null;
        for (int i = 0; i < 200 && review == null; i++) {
            idle();
            for (com.fasterxml.jackson.databind.JsonNode id : JSON.readTree(http(base + "contents/1001/related")).path(0).path("contents")) {
                String object = http(base + "contents/" + id.path("id").asText());
                if (object.contains(TEXT)) review = id.path("id").asText();
            }
        }
        if (review == null) throw new AssertionError("the review did not reach the server");
        // the tour's reviews list shows it; its answers screen shows the review's text
        tour.onResult(OoiAction.OPEN_REVIEWS);
        CommentsAndTasksFragment reviews = testing.Screens.await(controller, CommentsAndTasksFragment.class, TEXT);
        app.related.RelatedFragment list = testing.Screens.find(reviews.getChildFragmentManager(), app.related.RelatedFragment.class);
        for (OoiDetailed item : list.pendingChange.getAllElements()) {
            if (item instanceof Comment && TEXT.equals(((Comment) item).getTexts().getLong())) reviews.onShowAnswersClick(list, item);
        }
        testing.Screens.await(controller, CommentAnswersFragment.class, TEXT);
    }

    private static String http(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

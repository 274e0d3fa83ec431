package app.avalanche;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import com.zendelix.sdk.OAX;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.CommentsAndTasksFragment;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user opens a tour: its page shows the ratings preview with a review; "show all" opens the tour's reviews list. */
@RunWith(RobolectricTestRunner.class)
public class RatingsPreviewTest {
    @Test
    public void showAllOpensTheReviews() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("demo", "demo1234").sync();
        com.zendelix.sdk.api.sync.RepositoryManager.instance(RuntimeEnvironment.getApplication()).requestCommunitySync();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001"))).setup();
        for (int i = 0; i < 100 && app.livedata.UserDataSource.FACTORY.getInstance(RuntimeEnvironment.getApplication()).getValue() == null; i++) idle();
        testing.Screens.await(controller, OoiDetailsFragment.class, "Ridge walk above the lake", "The forest climb is steep, the hut makes up for it.");
        RatingsPreviewFragment preview = testing.Screens.find(controller.get().getSupportFragmentManager(), RatingsPreviewFragment.class);
        View showAll = preview.requireView().findViewById(R.id.button_show_further_reviews);
        for (int i = 0; i < 100 && showAll.getVisibility() != View.VISIBLE; i++) idle();
        showAll.performClick();
        testing.Screens.await(controller, CommentsAndTasksFragment.class, "Clear views over the lake all the way round.",
                "The forest climb is steep, the hut makes up for it.", "Lovely, but the car park fills up early.");
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

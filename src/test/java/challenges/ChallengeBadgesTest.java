package challenges;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A signed-in user opens a track that passes a challenge's POI: its page shows the challenge's badge row, which opens the challenge. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeBadgesTest {
    @Test
    public void trackPageShowsRelatedChallenge() throws Exception {
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", "showcase-app://ooi/1501");
        ChallengeBadgesFragment badges = testing.Screens.await(controller, ChallengeBadgesFragment.class, "Chapel and hut summer challenge");
        badges.requireView().performClick();
        testing.Screens.await(controller, OoiDetailsFragment.class, "Chapel and hut summer challenge", "Visit the ridge chapel and the ridge hut this summer.");
    }
}

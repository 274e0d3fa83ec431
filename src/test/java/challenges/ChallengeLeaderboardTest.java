package challenges;

import android.content.Intent;
import android.net.Uri;

import app.avalanche.OoiAction;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.OoiDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A challenge's detail screen opens its leaderboard, which lists the challenge's participants by name. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeLeaderboardTest {

    @Test
    public void leaderboardListsTheParticipants() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/7001"))).setup();
        OoiDetailsFragment challenge = testing.Screens.await(controller, OoiDetailsFragment.class, "Chapel and hut summer challenge");
        // the challenge's leaderboard action
        challenge.onResult(OoiAction.OPEN_CHALLENGES_LEADERBOARD);
        testing.Screens.await(controller, LeaderboardContainerFragment.class, "Dana Hiker", "Felix Biker");
    }
}

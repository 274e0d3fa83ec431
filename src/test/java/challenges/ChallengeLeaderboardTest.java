/*
 * Checks that a challenge's detail page shows a leaderboard preview whose "Show all" opens the
 * full leaderboard with two participants listed by name. The test deep-links to challenge 7001 and
 * waits for its title and the preview's texts. It then finds the views whose text holds "Show
 * all", clicks the first, and waits for the leaderboard fragment to show both names.
 */
package challenges;

import android.content.Intent;
import android.net.Uri;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.OoiDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A challenge's detail screen shows a leaderboard preview whose "Show all" opens the leaderboard, which lists the challenge's participants by name. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeLeaderboardTest {

    @Test
    public void leaderboardListsTheParticipants() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/7001"))).setup();
        OoiDetailsFragment challenge = testing.Screens.await(controller, OoiDetailsFragment.class, "Chapel and hut summer challenge", "Leaderboard", "Show all");
        // the leaderboard preview's "Show all"
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case.
        challenge.requireView().findViewsWithText(found, "Show all", android.view.View.FIND_VIEWS_WITH_TEXT);
        // The first match found in view order gets the click.
        found.get(0).performClick();
        testing.Screens.await(controller, LeaderboardContainerFragment.class, "Dana Hiker", "Felix Biker");
    }
}

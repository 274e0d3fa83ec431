/*
 * Sets up a follow relation and a new tour on the replacement server through its API, then signs
 * in and checks the Community feed. The server calls come first, so the feed is loaded only after
 * it already holds the new tour. The test then switches to Discover, selects the second tab and
 * awaits the feed entry, then clicks the feed's "follow someone new" button and expects the follow
 * search screen.
 */
package app.discover;

import static testing.ReplacementServer.http;
import static testing.ReplacementServer.token;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.SocialFollowingSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Objects;

import app.weather.DiscoverTabsFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

/** demo follows Felix, who then publishes a tour; Discover → Community's feed shows Felix's new tour, and its "follow someone new" button opens the follow search. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Test
    public void theFeedShowsTheFollowedUsersNewTour() throws Exception {
        // The port from start builds every URL below.
        int port = testing.ReplacementServer.start();
        testing.Screens.online();
        // on the server: demo follows Felix (9002), then Felix publishes a new tour
        String base = "http://127.0.0.1:" + port + "/api/v2/";
        // demo follows user 9002 with an empty request body, signed in by demo's token.
        http(base + "user/follow/9002", token("demo", "demo1234"), "");
        // The followed user's account publishes the tour whose title the feed must show.
        http(base + "tour", token("friend", "friend1234"), "{\"title\":\"Evening ride along the river\",\"type\":\"tour\"}");
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", null);

        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_discover);
        DiscoverTabsFragment discover = testing.Screens.await(controller, DiscoverTabsFragment.class);
        ((TabLayout) discover.requireView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        CommunityFragment community = testing.Screens.await(controller, CommunityFragment.class, "Evening ride along the river", "Felix Biker");
        String follow = controller.get().getString(com.zendelix.navigation.R.string.feedfollow_follow_someone_new);
        // Finds the shown view that carries the button's text; if none is found, the test fails
        // with a message naming the button text.
        View row = Objects.requireNonNull(testing.Screens.shown(community.requireView(), follow), "the feed shows no " + follow + " button");
        // Clicking the button inside that view must open SocialFollowingSearchFragment.
        testing.Screens.opened(controller, () -> row.findViewById(R.id.button).performClick(), SocialFollowingSearchFragment.class);
    }
}

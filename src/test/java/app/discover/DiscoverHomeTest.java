/*
 * Checks that selecting Discover in the bottom bar of a freshly started MainActivity, backed by
 * the replacement server, shows the server's featured content, awaiting the title of its first
 * item, a tour.
 */
package app.discover;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Discover → Home shows the server's discover page: its featured content, the first (a tour) in view. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverHomeTest {
    /**
     * Passes once DiscoverFragment shows the featured tour's title.
     */
    @Test
    public void homeShowsTheFeaturedContent() throws Exception {
        testing.ReplacementServer.start();
        testing.Screens.online();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_discover);
        testing.Screens.await(controller, DiscoverFragment.class, "Ridge walk above the lake");
    }
}

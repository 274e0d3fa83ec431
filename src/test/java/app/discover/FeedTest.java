package app.discover;

import static testing.ReplacementServer.http;

import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.livedata.UserDataSource;
import app.weather.DiscoverTabsFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.robolectric.Shadows.shadowOf;

/** demo follows Felix, who then publishes a tour; Discover → Community's feed shows Felix's new tour. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Test
    public void theFeedShowsTheFollowedUsersNewTour() throws Exception {
        int port = testing.ReplacementServer.start();
        android.net.ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // on the server: demo follows Felix (9002), then Felix publishes a new tour
        String base = "http://127.0.0.1:" + port + "/api/v2/";
        http(base + "user/follow/9002", token(base, "demo", "demo1234"), "");
        http(base + "tour", token(base, "friend", "friend1234"), "{\"title\":\"Evening ride along the river\",\"type\":\"tour\"}");
        testing.StartupProviders.start();
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("demo", "demo1234").sync();
        RepositoryManager.instance(RuntimeEnvironment.getApplication()).requestCommunitySync();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 100 && UserDataSource.FACTORY.getInstance(controller.get().getApplication()).getValue() == null; i++) idle();

        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_discover);
        DiscoverTabsFragment discover = testing.Screens.await(controller, DiscoverTabsFragment.class);
        ((TabLayout) discover.requireView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        testing.Screens.await(controller, CommunityFragment.class, "Evening ride along the river", "Felix Biker");
    }

    private static String token(String base, String user, String password) throws Exception {
        String answer = http(base + "community/login", null, "{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}");
        return new ObjectMapper().readTree(answer).path("data").path("token").asText();
    }


    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

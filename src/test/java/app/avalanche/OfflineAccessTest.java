package app.avalanche;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import app.livedata.OfflineMapsLiveData;
import app.livedata.UserDataSource;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import com.zendelix.showcase.offline.SaveOfflineService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

/** A user with offline access saves a tour offline from its toolbar; its detail page then opens without the server. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAccessTest {
    @Test
    public void savedTourOpensWithTheServerStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        // the server's "explorer" has the offline storage feature flag
        new OAX(app).communityX().user().login("explorer", "explorer1234").sync();
        RepositoryManager.instance(app).requestCommunitySync();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tour()).setup();
        OoiDetailsFragment tour = await(controller, OoiDetailsFragment.class, "Ridge walk above the lake");
        for (int i = 0; i < 100 && UserDataSource.FACTORY.getInstance(app).getValue() == null; i++) idle();
        ((Toolbar) tour.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ooi_menu_download, 0);
        Intent save = null;
        for (int i = 0; i < 100 && save == null; i++) {
            idle();
            save = shadowOf(app).getNextStartedService();
            if (save != null && !SaveOfflineService.class.getName().equals(save.getComponent().getClassName())) save = null;
        }
        StringBuilder map = new StringBuilder("map not ready");
        if (save == null) controller.get().runOnMapInteraction(i -> map.append(" cached ").append(i.isProjectCached()).append(" project ").append(i.getProject()));
        idle();
        if (save == null) throw new AssertionError(map + " running " + SaveOfflineService.isRunning() + " net " + com.zendelix.sdk.utils.ConnectivityHelper.isNetworkAvailable(app) + "; toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " fragments " + controller.get().getSupportFragmentManager().getFragments() + " user " + UserDataSource.FACTORY.getInstance(app).getValue() + " flags " + (UserDataSource.FACTORY.getInstance(app).getValue() == null ? null : UserDataSource.FACTORY.getInstance(app).getValue().getFeatureFlags()) + " offline " + OfflineMapsLiveData.isOffline(app, "1001"));
        // Android runs the started service
        Robolectric.buildService(SaveOfflineService.class, save).create().startCommand(0, 1);
        for (int i = 0; i < 300 && !OfflineMapsLiveData.isOffline(app, "1001"); i++) idle();
        if (!OfflineMapsLiveData.isOffline(app, "1001")) throw new AssertionError("the tour is not stored offline");
        testing.ReplacementServer.stop();
        controller = Robolectric.buildActivity(MainActivity.class, tour()).setup();
        await(controller, OoiDetailsFragment.class, "Ridge walk above the lake");
    }

    private static Intent tour() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001"));
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

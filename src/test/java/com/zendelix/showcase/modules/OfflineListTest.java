package com.zendelix.showcase.modules;

import android.app.Application;
import android.content.Intent;
import android.net.*;
import android.os.Looper;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import com.zendelix.sdk.*;
import com.zendelix.sdk.api.navigation.NavigationApi;
import com.zendelix.sdk.modules.NavigationModule;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.showcase.offline.*;
import com.zendelix.showcase.settings.SettingsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;
/** A user with offline access saves a tour; Settings → Storage → Offline content lists it with its size; "Delete offline data" empties the list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = OfflineListTest.WithNavigationServer.class)
public class OfflineListTest {
    @Test
    public void savedTourIsListedThenDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        online();
        ActivityController<MainActivity> controller = signedIn("explorer", "explorer1234", "showcase-app://ooi/1001");
        Toolbar toolbar = await(controller, OoiDetailsFragment.class, "Ridge walk above the lake").requireView().findViewById(R.id.toolbar);
        Intent save = null;
        for (int i = 0; i < 300 && (save == null || !save.getComponent().getClassName().endsWith("SaveOfflineService")); i++) {
            if (i % 40 == 0) toolbar.getMenu().performIdentifierAction(R.id.ooi_menu_download, 0);
            idle(); save = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(SaveOfflineService.class, save).create().startCommand(0, 1);
        for (int i = 0; i < 600 && SaveOfflineService.isDownloadInProgress(); i++) idle();
        ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_APPLICATION_PREFERENCES)).setup();
        click(settings, R.string.preference_key_app_storage_screen);
        click(settings, R.string.preference_key_app_storage_offline_content);
        await(settings, OfflineDownloadFragment.class, "Ridge walk above the lake");
        settings.get().getOnBackPressedDispatcher().onBackPressed(); idle();
        click(settings, R.string.preference_key_app_storage_offline_maps);
        await(settings, OfflineDownloadFragment.class, "Ridge walk above the lake", "0 B"); // the saved area, with its size
        settings.get().getOnBackPressedDispatcher().onBackPressed(); idle();
        click(settings, R.string.preference_key_app_storage_clear_offline_content);
        Robolectric.buildService(ClearOfflineDatabaseService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 50; i++) idle();
        click(settings, R.string.preference_key_app_storage_offline_content);
        OfflineDownloadFragment list = await(settings, OfflineDownloadFragment.class);
        for (int i = 0; i < 50 && texts(list.requireView()).contains("Ridge walk"); i++) idle();
        assertFalse("the deleted tour is gone", texts(list.requireView()).contains("Ridge walk above the lake"));
    }
    /** The app, its SDK's navigation module asking the replacement server (POST map/v4/navigation) instead of the map host. */
    public static class WithNavigationServer extends com.zendelix.showcase.OAApplication {
        @Override public void onCreate() {
            OA.setSharedConfiguration(ManifestReader.getConfiguration(this).newBuilder().moduleMockRegistry(ModuleMockRegistry.builder().registerProvider(NavigationModule.class, () -> {
                Configuration c = OA.getSharedConfiguration().newBuilder().requestDelegate(new HostRewriteRequestDelegate("http://" + OA.getSharedConfiguration().getApiServer().getValue())).build();
                return new NavigationApi(new OAX(this, c), c);
            }).build()).build()); super.onCreate();
        }
    }
    private static void click(ActivityController<MainActivity> settings, int key) throws InterruptedException {
        ((Preference) find(settings.get().getSupportFragmentManager(), SettingsFragment.class).preferenceFragment.findPreference(settings.get().getString(key))).performClick(); idle();
    }
    private static void idle() throws InterruptedException { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
}

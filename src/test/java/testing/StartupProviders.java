package testing;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Android starts the manifest's startup provider (which sets up WorkManager) with the process; Robolectric starts no
 * provider by itself, and WorkManager stays set up for the rest of the test run once started.
 */
public final class StartupProviders {

    private StartupProviders() {
    }

    public static void start() {
        // the app runs in its default process, where WorkManager schedules work (it drops work "in a secondary process")
        ShadowApplication.setProcessName(RuntimeEnvironment.getApplication().getApplicationInfo().processName);
        try {
            WorkManager.getInstance(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException notStartedYet) {
            Robolectric.setupContentProvider(InitializationProvider.class);
        }
    }
}

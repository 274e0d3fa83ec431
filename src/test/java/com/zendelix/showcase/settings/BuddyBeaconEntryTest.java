/*
 * Signs in, hands the running activity the app-preferences intent, waits for the settings list,
 * brings the buddy beacon entry into view and checks that clicking it opens the buddy beacon
 * settings fragment.
 */
package com.zendelix.showcase.settings;

import android.content.Intent;
import accountsettings.BuddyBeaconSettingsFragment;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import static testing.Screens.*;

/** A signed-in user taps "Buddy beacon" in the settings: the buddy beacon settings open. */
@RunWith(RobolectricTestRunner.class)
public class BuddyBeaconEntryTest {
    @Test
    public void entryOpensTheBuddyBeaconSettings() throws Exception {
        ActivityController<MainActivity> controller = signedIn("demo", "demo1234", null);
        // newIntent delivers the intent to the activity that is already running, instead of
        // starting another one.
        controller.newIntent(new Intent(Intent.ACTION_APPLICATION_PREFERENCES));
        SettingsFragment settings = await(controller, SettingsFragment.class, "Account");
        settings.preferenceFragment.scrollToPreference(controller.get().getString(R.string.preference_key_app_pelvanix_screen)); // the user scrolls down to it
        await(controller, SettingsFragment.class, "Buddy beacon");
        opened(controller, () -> click(settings.requireView(), "Buddy beacon"), BuddyBeaconSettingsFragment.class);
    }
}

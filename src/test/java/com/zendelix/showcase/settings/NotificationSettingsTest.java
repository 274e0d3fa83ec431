/*
 * Opens the notification settings from the app-preferences intent, switches the partner push
 * consent on, leaves the page and polls the server's user profile until that consent is stored as
 * true.
 */
package com.zendelix.showcase.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.ReplacementServer.http;
import static testing.Screens.*;

import android.content.Intent;
import android.os.Looper;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.showcase.MainActivity;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings → Notifications lists the user's consents from the server, each kind on or off; one the user switches on is kept there. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    @Test
    public void switchedConsentIsKept() throws Exception {
        int port = testing.ReplacementServer.start();
        signedIn("demo", "demo1234", null);
        ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_APPLICATION_PREFERENCES)).setup();
        ((Preference) find(settings.get().getSupportFragmentManager(), SettingsFragment.class).preferenceFragment.findPreference(settings.get().getString(R.string.preference_key_account_notifications))).performClick();
        PreferenceSettingsFragment notifications = await(settings, PreferenceSettingsFragment.class, "Our offers", "Partner news", "By e-mail", "As push notification");
        // This is the server's consent key, the same one the profile is searched for below.
        SwitchPreference partnerPush = notifications.findPreference("consent.notif.push.exclusiveNews");
        // The switch is off before the click, so a true value on the server can only come from
        // this click.
        assertFalse(partnerPush.isChecked());
        partnerPush.performClick();
        settings.get().getOnBackPressedDispatcher().onBackPressed(); // leaving the page saves the user's choice
        ObjectMapper json = new ObjectMapper(); String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        // Starts as a missing node, whose value reads as false, so the loop runs at least once.
        JsonNode kept = json.missingNode();
        // At most 200 rounds, each idling the main looper and sleeping 100 ms, since the choice is
        // saved only after the page is left.
        for (int i = 0; i < 200 && !kept.path("value").asBoolean(); i++, idle()) {
            // findParents returns every object in the tree that has a key field; the last one with
            // the consent key wins, and a round without it keeps the previous match.
            for (JsonNode setting : json.readTree(http(base + "sync/user/profile", token, null)).findParents("key"))
                if (setting.path("key").asText().equals("consent.notif.push.exclusiveNews")) kept = setting;
        }
        assertTrue("not kept on the server: " + kept, kept.path("value").asBoolean());
    }

    private static void idle() throws InterruptedException { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
}

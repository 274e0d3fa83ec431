/*
 * Checks that a private zone picked on the map is listed in the privacy settings and saved to the
 * user's server profile. The test opens settings through ACTION_APPLICATION_PREFERENCES, enters
 * the privacy screen and starts the zones section. It long-taps a point on the map fragment behind
 * the geometry picker, saves it, names the zone in the edit fragment and saves again. It waits for
 * the title in the zones list, then polls the profile endpoint until the first private zone
 * carries that title, and checks its distance.
 */
package app.syvavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.ReplacementServer.http;
import static testing.Screens.*;

import android.content.Intent;
import android.os.Looper;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.framework.views.FloatingLabelLayout;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.modules.GeometryPickerFragment;
import com.zendelix.showcase.settings.PrivacySettingsFragment;
import com.zendelix.showcase.settings.SettingsFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings → Privacy → the defined zones: a point picked on the map becomes a titled private zone with the app's radius; it is listed and reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PrivateZoneTest {

    @Test
    public void pickedZoneIsListedAndSaved() throws Exception {
        int port = testing.ReplacementServer.start();
        signedIn("demo", "demo1234", null);
        ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_APPLICATION_PREFERENCES)).setup();
        ((Preference) find(settings.get().getSupportFragmentManager(), SettingsFragment.class).preferenceFragment.findPreference(settings.get().getString(R.string.preference_key_app_privacy_screen))).performClick();
        // Waiting for "Defined zones: 0" also confirms the user starts with no zones.
        PreferenceScreen privacy = await(settings, PrivacySettingsFragment.class, "Defined zones: 0").getPreferenceScreen();
        ((PreferenceGroup) privacy.getPreference(privacy.getPreferenceCount() - 1)).getPreference(0).performClick(); // the zones section comes last
        GeometryPickerFragment picker = await(settings, GeometryPickerFragment.class); // no zone yet: the editor asks for its point at once
        // The long tap is sent straight to the map fragment's handler at 51.95, 9.45, with null
        // for the map argument, instead of going through a map view.
        find(settings.get().getSupportFragmentManager(), MapFragment.class).onMapLongTap(null, new LatLng(51.95, 9.45));
        idle(5); click(picker.requireView(), "Save"); idle(5);
        SyvaVanEditFragment editor = await(settings, SyvaVanEditFragment.class, "Save");
        // System.nanoTime makes the title unique per run, so the server polling below matches only
        // the zone made here.
        String title = "Home " + System.nanoTime();
        ((FloatingLabelLayout) editor.requireView().findViewById(R.id.edit_title)).getEditText().setText(title);
        editor.requireView().findViewById(R.id.button_right).performClick(); idle(2); // the right button saves and closes the editor
        await(settings, PrivateZonesFragment.class, title);
        ObjectMapper json = new ObjectMapper(); String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        JsonNode zone = null;
        // Polls up to 200 rounds, idling once per round, and reads only the profile's first
        // private zone. The loop stops as soon as that zone's title equals the new one.
        for (int i = 0; i < 200 && (zone == null || !title.equals(zone.path("title").asText())); i++, idle(1))
            zone = json.readTree(http(base + "sync/user/profile", token, null)).path("accountSettings").path("privateZones").path(0);
        assertEquals(title, zone.path("title").asText());
        assertEquals(500, zone.path("distance").asInt()); // R.integer.private_zone_radius
    }

    /**
     * Runs the main looper and then sleeps 100 ms, repeated the given number of times.
     */
    private static void idle(int times) throws InterruptedException { for (int i = 0; i < times; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); } }
}

/*
 * Runs a local API server on a free port, points the shared configuration at it by IP, unlocks the
 * developer options and opens settings from the app-preferences intent. Under General it picks
 * imperial units and checks the summary and a formatted distance. Under developer options it sets
 * another host name for the same port and selects it. After the application re-reads its server
 * settings, the configuration must hold that host and an item must load through it.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import com.zendelix.navigation.R;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.OAApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.net.ServerSocket;
import java.util.Collections;
import formatting.TextFormatter;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Settings from the app-preferences intent: units to imperial, then the developer option's API server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void imperialUnitsAndAnotherApiServer() throws Exception {
        int port;
        // Port 0 lets the system choose a free port; the socket is closed again so the API server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        apiserver.ApiServer.main(new String[]{"--port", String.valueOf(port), "--data", "stubs/server/data"});
        Context app = RuntimeEnvironment.getApplication();
        OA.setSharedConfiguration(ManifestReader.getConfiguration(app).newBuilder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:" + port)).build());
        // The developer options are unlocked by their debug command.
        OAApplication.getAppServices(app).handleDebugCommand("#Chuck#Norris", null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_APPLICATION_PREFERENCES)).setup().get();
        idle();
        SettingsFragment root = (SettingsFragment) activity.getCurrentFragment();

        // General -> Units -> Imperial
        open(root, activity, R.string.preference_key_app_general_screen);
        ListPreference units = current(activity).findPreference(app.getString(R.string.preference_key_distance_units));
        // callChangeListener lets the preference's listener veto the value, as it would for a
        // user's choice, before setValue stores it.
        if (units.callChangeListener("IMPERIAL")) units.setValue("IMPERIAL");
        assertEquals("Imperial (mi, ft)", units.getSummary().toString());
        // 16093.44 m is exactly 10 miles, so the unit is mi once the imperial setting is read.
        assertEquals("mi", TextFormatter.create(activity).distance().format(16093.44).getUnit());

        // Developer options -> API server: other host, then a restart reads it
        open(root, activity, R.string.preference_key_app_developer_mode_screen);
        PreferenceFragment developer = current(activity);
        EditTextPreference host = developer.findPreference(app.getString(R.string.preference_key_app_developer_api_server_other_hostname));
        if (host.callChangeListener("localhost:" + port)) host.setText("localhost:" + port);
        ListPreference server = developer.findPreference(app.getString(R.string.preference_key_app_developer_api_server));
        if (server.callChangeListener("other")) server.setValue("other");
        // Up to 300 rounds of looper idling and a 50 ms sleep, until the chosen value is stored.
        for (int i = 0; i < 300 && !"other".equals(server.getValue()); i++) { idle(); Thread.sleep(50); }
        assertEquals("other", server.getValue());
        ((OAApplication) app).initServerSettings();
        assertEquals("localhost:" + port, OA.getSharedConfiguration().getApiServer().getValue());
        // The item loads only if the new host reaches the running server.
        assertEquals("Ridge walk above the lake", new OAX(app).contents()
                .loadOois(Collections.singletonList("1001")).sync().get(0).getTitle());
    }

    private static void open(SettingsFragment settings, MainActivity activity, int key) {
        ((Preference) settings.preferenceFragment.findPreference(activity.getString(key))).performClick();
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Reads whichever settings fragment is current, so after open it returns the preferences of
     * the newly opened screen.
     */
    private static PreferenceFragment current(MainActivity activity) {
        return ((SettingsFragment) activity.getCurrentFragment()).preferenceFragment;
    }
}

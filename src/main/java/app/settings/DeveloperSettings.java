package app.settings;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.zendelix.navigation.R;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncTrigger;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.modules.OoiDetailsFragment;

import java.util.Arrays;

import app.snippet.LayoutHelper;

/**
 * Manages developer relevant settings
 */
public class DeveloperSettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static copies let logging code read them without an instance. They are refreshed only
     * through reloadLogSettings or a change to the two log keys or the developer mode key.
     */
    public static boolean writeLogEnabled;
    public static int logPriority;

    public final Application application;
    public final SharedPreferences preferences;

    public DeveloperSettings(Application application) {
        this.application = application;

        this.preferences = PreferenceManager.getDefaultSharedPreferences(application);
        // Preferences keep their listeners only weakly, so this instance must stay referenced for
        // change callbacks to keep arriving.
        preferences.registerOnSharedPreferenceChangeListener(this);

        reloadLogSettings();
    }

    /**
     * @return Whether writing the log is enabled or not
     */
    public static boolean isWriteLogEnabled() {
        return writeLogEnabled;
    }

    /**
     * @return Minimal priority for logging
     */
    public static int getLogPriority() {
        return logPriority;
    }

    /**
     * Whether developer mode is active or not
     */
    public boolean isDeveloperModeActive() {
        return preferences.getBoolean(application.getString(R.string.preference_key_app_developer_mode_active), false);
    }

    /**
     * Whether the split screen mode is forced or not
     */
    public boolean isForceSplitScreen() {
        // Developer-only flags like this return false whenever developer mode is off, whatever is
        // stored.
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_force_split_screen), false);
    }

    public boolean isSuppressSplitScreen() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_suppress_split_screen), false);
    }

    /**
     * Whether modules show their OOI IDs or not
     */
    public boolean isShowOoiIds() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_show_ooi_ids), false);
    }

    /**
     * Whether the advertising is disabled or not
     */
    public boolean isAdvertisingHidden() {
        // Defaults to true, so with developer mode on and the key unset, advertising counts as
        // hidden.
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_hide_advertising), true);
    }

    /**
     * Whether GPS debugging is enabled or not
     */
    public boolean isGpsDebuggingEnabled() {
        // Unlike the other flags, this one is not gated on developer mode. The "$support" command
        // sets it directly.
        return preferences.getBoolean(application.getString(R.string.preference_key_app_tracking_gps_debugging_enabled), false);
    }

    /**
     * Whether the map should be styled in dark mode
     */
    public boolean isDarkMapTheme() {
        // Values are compared ignoring case. The system value follows the device night mode, and
        // any other value means not dark.
        if (!isDeveloperModeActive()) {
            return false;
        }

        String value = preferences.getString(application.getString(R.string.preference_key_app_developer_map_theme), null);
        if (value == null) {
            return false;
        }

        if (value.equalsIgnoreCase(application.getString(R.string.preference_key_app_developer_map_theme_dark_value))) {
            return true;
        } else if (value.equalsIgnoreCase(application.getString(R.string.preference_key_app_developer_map_theme_system_value))) {
            return LayoutHelper.isNightMode(application);
        }

        return false;
    }

    /**
     * Whether the embedded web view should be debugged or not
     */
    public boolean isWebViewDebugging() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_web_view_debugging), false);
    }

    /**
     * Whether the map info section is visible or not
     */
    public boolean isShowMapInformation() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_show_map_information), false);
    }

    public boolean isMapConfigNotCached() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_do_not_cache_map_configuration), false);
    }

    /**
     * Whether the unchangeable map layers should be visible or not
     */
    public boolean isShowUnchangeableMapLayers() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_show_unchangeable_map_layers), false);
    }

    /**
     * Return the desired custom fps for the map. Returns -1 if the default fps should be applied.
     */
    public int getCustomMapFps() {
        // Returns -1 when developer mode is off, when the value equals the disabled marker
        // (ignoring case), or when it does not parse as an integer. A stored "60" gives 60.
        String disabled = application.getString(R.string.preference_key_app_developer_custom_map_view_fps_disabled_value);

        if (isDeveloperModeActive()) {
            String value = preferences.getString(application.getString(R.string.preference_key_app_developer_custom_map_view_fps), disabled);
            if (!disabled.equalsIgnoreCase(value)) {
                try {
                    return Integer.parseInt(value);
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        }

        return -1;
    }

    /**
     * @return Whether navigation along manual segments is disabled or not.
     */
    public boolean isManualSegmentNavigationDisabled() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_disable_navigation_on_manual_segments), false);
    }

    /**
     * @return The navigation host picked in the developer options (developer mode, the custom server and a host other
     * than "Default", as the track recorder's navigation requests read it), else null.
     */
    public String getCustomNavigationHost() {
        String host = preferences.getString(application.getString(R.string.preference_key_app_developer_navigation_server_other_hostname),
                application.getString(R.string.preference_value_app_developer_navigation_server_default));
        boolean custom = application.getString(R.string.preference_value_app_developer_navigation_server_custom)
                .equals(preferences.getString(application.getString(R.string.preference_key_app_developer_navigation_server), ""));
        return isDeveloperModeActive() && custom && host != null && !host.equals("Default") ? host : null;
    }

    /**
     * @return Whether the route matching feature is disabled or not
     */
    public boolean isRouteMatchingDisabled() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_disable_navigation_route_matching), false);
    }

    /**
     * Whether extended elevation profile is enabled or not
     */
    public boolean isExtendedElevationProfile() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_kay_app_developer_extended_elevation_profile), false);
    }

    public boolean isAudioDebugging() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_kay_app_developer_audio_debugging), false);
    }

    /**
     * Whether the given {@code code} is a known developer code or not
     */
    public static boolean isDeveloperCode(String code) {
        // Prefix match, so partially typed input already counts, e.g. "#Ch" or "$sync". Besides
        // the prefixes, only the full "#<digits>#" form is accepted.
        return code != null &&
                !code.isEmpty() &&
                ("#Chuck#Norris".startsWith(code) ||
                        "$syncdebug".startsWith(code) ||
                        code.matches("^[#][0-9]+[#]$"));
    }

    /**
     * Only user ids listed in the chuck_norris_user_ids resource array unlock anything. Every
     * listed id enables developer mode, and the ids matched in the switch also preset extra
     * options.
     */
    public void unlockChuckMode(Context context, String userId) {
        if (context == null || userId == null) {
            return;
        }

        Resources resources = context.getResources();
        String[] chuckNorrisUserIds = resources.getStringArray(de.alpstein.alpregio.HistorischesWeserbergland.R.array.chuck_norris_user_ids);
        if (!Arrays.asList(chuckNorrisUserIds).contains(userId)) {
            return;
        }

        preferences.edit().putBoolean(context.getString(R.string.preference_key_app_developer_mode_active), true).apply(); //enable developer settings

        Toast.makeText(context,
                "Welcome Chuck, have a great day.",
                Toast.LENGTH_SHORT).show();

        // Listed ids not matched here still get developer mode, just without presets.
        switch (userId) {
            case "10000003":
                preferences.edit()
                        .putBoolean(context.getString(R.string.preference_key_app_developer_show_ooi_ids), true)
                        .apply();
                break;
            case "10000002":
                preferences.edit()
                        .putString(context.getString(R.string.preference_key_app_developer_map_theme), context.getString(R.string.preference_key_app_developer_map_theme_system_value))
                        .putBoolean(context.getString(R.string.preference_kay_app_developer_extended_elevation_profile), true)
                        .apply();
                break;
            case "10000001":
                preferences.edit()
                        .putBoolean(context.getString(R.string.preference_key_app_developer_show_ooi_ids), true)
                        .putBoolean(context.getString(R.string.preference_kay_app_developer_extended_elevation_profile), true)
                        .apply();
                break;
        }
    }

    /**
     * Returns true only when the command was recognised and handled. "#<digits>#" opens the
     * details for the id between the hashes, e.g. "#123#" opens "123". All other commands must
     * match exactly.
     */
    public boolean handleDebugCommand(String commandLine, BaseFragment fragment) {
        if (commandLine == null || commandLine.isEmpty()) {
            return false;
        }

        if (commandLine.matches("^[#][0-9]+[#]$")) {
            OoiDetailsFragment ooiDetailsFragment = OoiDetailsFragment.newInstanceForType(commandLine.replace("#", ""), null);
            fragment.getDelegate().showFragment(ooiDetailsFragment, null);
            return true;
        }

        switch (commandLine) {
            case "$support":
                preferences.edit().putBoolean(application.getString(R.string.preference_key_app_tracking_gps_debugging_enabled), true).apply();
                preferences.edit().putBoolean(application.getString(R.string.preference_key_app_general_activate_support_debug), true).apply();
                Toast.makeText(application, "Support-Mode activated", Toast.LENGTH_SHORT).show();

                // Both preferences and the toast are already applied here. Without a shared
                // configuration, only the loggers stay as they were.
                Configuration configuration = OA.getSharedConfiguration();
                if (configuration == null) {
                    return true;
                }

                Logger logger = configuration.getLogger();
                if (logger instanceof StackedLogger) {
                    for (Logger stackedLogger : ((StackedLogger) logger).getLoggers()) {
                        // Loggers flagged confidential are left unchanged. Only the remaining file
                        // loggers are switched on.
                        if (stackedLogger.isConfidentialLogger()) {
                            continue;
                        }

                        if (stackedLogger instanceof FileLogger) {
                            stackedLogger.setLogEnabled(() -> true);
                        }
                    }
                }

                return true;
            case "$syncdebug":
                preferences.edit().putBoolean(application.getString(R.string.preference_key_app_general_activate_sync_debug), true).apply();
                // File logging of sync is switched on before the forced sync is requested, so that
                // sync is written to the log.
                RepositoryManager.instance(application.getApplicationContext())
                        .set(RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE, true);
                RepositoryManager.instance(application.getApplicationContext())
                        .getSyncLogger()
                        .d(getClass().getSimpleName(), "SyncLog enabled");
                Toast.makeText(application, "Sync-Log enabled", Toast.LENGTH_SHORT).show();
                RepositoryManager.instance(application.getApplicationContext())
                        .requestCommunitySync(SyncTrigger.FORCED);
                return true;
            case "#Chuck#Norris":
                preferences.edit().putBoolean(application.getString(R.string.preference_key_app_developer_mode_active), true).apply();
                Toast.makeText(application, "Welcome, Chuck Norris", Toast.LENGTH_SHORT).show();
                return true;
            default:
                return false;
        }
    }


    /**
     * Whether to force enabling the navigation
     *
     * @return {@code true} if navigation is force enabled. The developer mode must be active.
     */
    public boolean isForceNavigation() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_force_enable_navigation), false);
    }

    /**
     * Whether to force beeline matching
     *
     * @return {@code true} if beeline matching is forced. The developer mode must be active.
     */
    public boolean isForceMatchingBeeline() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_force_matching_beeline), false);
    }

    /**
     * Whether to force the weather
     *
     * @return {@code true} if the weather is forced. The developer mode must be active.
     */
    public boolean isForceWeather() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_force_weather), false);
    }

    public boolean isSkipSnapToNetwork() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_skip_navigation_snap_to_network), false);
    }

    /**
     * Whether the premium point of sale is enabled
     */
    public boolean isPremiumPosEnabled() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_enable_premium_point_of_sale), false);
    }

    /**
     * Whether the pro point of sale is enabled
     */
    public boolean isProPosEnabled() {
        return isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_enable_pro_point_of_sale), false);
    }

    /**
     * Whether the developer switch stored under the given preference key is on. The developer mode
     * must be active.
     */
    public boolean isEnabled(String key) {
        return isDeveloperModeActive() && preferences.getBoolean(key, false);
    }

    public final void loadWriteLog() {
        // Writing the log also requires developer mode.
        writeLogEnabled = isDeveloperModeActive() && preferences.getBoolean(application.getString(R.string.preference_key_app_developer_write_log), false);
    }

    public final void loadLogPriority() {
        // A missing or non-numeric value gives priority 0.
        String value = preferences.getString(application.getString(R.string.preference_key_app_developer_log_priority), null);

        int logPriority = 0;
        if (value != null) {
            try {
                logPriority = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        DeveloperSettings.logPriority = logPriority;
    }

    public final void reloadLogSettings() {
        loadWriteLog();
        loadLogPriority();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two log keys and the developer mode key refresh the statics. Every other
        // setting is read from the preferences on each getter call.
        if (key.equals(application.getString(R.string.preference_key_app_developer_write_log))
                || key.equals(application.getString(R.string.preference_key_app_developer_mode_active))) {
            loadWriteLog();
        } else if (key.equals(application.getString(R.string.preference_key_app_developer_log_priority))) {
            loadLogPriority();
        }
    }
}

/*
 * Drives one screen of a settings hierarchy: each instance inflates the shared preference XML
 * rooted at the screen key it is given, then attaches handlers from this class to whichever
 * preferences that screen holds, so most lookups are null-checked. Account entries follow the
 * signed-in user from an AutoSaveUserViewModel, observed through a LifecycleHolder that the
 * fragment callbacks drive by hand. Navigation and dialogs go through the parent SettingsFragment
 * and do nothing without one. Developer entries change the API and navigation servers, the offline
 * cache folder, logs, debug tokens and commands, and the storage screen reacts to offline-clearing
 * broadcasts.
 */
package com.zendelix.showcase.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentKt;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import app.login.LogoutFragment;

import com.google.android.material.snackbar.Snackbar;
import com.mapbox.mapboxsdk.storage.FileSource;
import com.zendelix.navigation.R;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncUtils;
import com.zendelix.sdk.api.util.DeviceStatistic;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.TrackingSettings;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.modules.OfflineDownloadFragment;
import com.zendelix.showcase.modules.WebViewModuleFragment;
import com.zendelix.showcase.offline.ClearOfflineDatabaseService;
import com.zendelix.showcase.offline.OfflineManager;

import accountsettings.BuddyBeaconSettingsFragment;
import app.weather.ConnectedAccountsModule;
import accountsettings.LanguageRegionSettingsFragment;
import app.weather.NotificationSettingsFragment;
import app.weather.PrivacySettingsFragment;

import app.dradezo.DradeZoPreferences;

import offline.ClearOfflineDatabaseReceiver;
import app.offline2.OfflineSettings;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import app.settings.CrashlyticsAccess;
import app.settings.DeveloperSettings;
import app.settings.ServiceHelper;

import app.snippet.LayoutHelper;

import app.viewmodel.AutoSaveUserViewModel;

import app.dialog.AlertDialogFragment;
import app.dialog.BaseDialogFragment2;

import app.gallery.ImageIntent;

import app.menu.MainMenuType;
import app.menu.OoiNavigator;

import purchase.PurchaseSettings;

import strings.StringTemplate;

public class PreferenceFragment extends PreferenceFragmentCompat implements Observer<User> {

    /**
     * Keys of the screens whose content depends on the signed-in user; onActivityCreated checks
     * the current screen key against this set to decide whether to show the loading state and
     * observe the user. The set is rebuilt from string resources on every call.
     */
    public Set<String> getRootScreenKeys() {
        Set<String> rootScreens = new HashSet<>();
        rootScreens.add(getString(R.string.preference_key_root_screen));
        rootScreens.add(getString(R.string.preference_key_account_membership_screen));
        rootScreens.add(getString(R.string.preference_key_account_change_password));
        rootScreens.add(getString(R.string.preference_key_account_notifications));
        rootScreens.add(getString(R.string.preference_key_app_general_screen));
        rootScreens.add(getString(R.string.preference_key_app_options));
        rootScreens.add(getString(R.string.preference_key_app_developer_mode_screen));
        return rootScreens;
    }

    /**
     * Progress snackbar shown while offline data is being cleared; it is kept so
     * setProgressSnackbarVisible can avoid showing a second one and can dismiss it later. It is
     * null when no snackbar is being shown.
     */
    public Snackbar progressSnackbar;

    /**
     * Created in onCreate; its user LiveData feeds onChanged, and logoutBeforeTokenChange reads
     * its current value to decide whether a logout is needed.
     */
    public AutoSaveUserViewModel viewModel;

    /**
     * The view returned by the superclass, kept so setLoading can hide it while the loading
     * indicator is shown on top.
     */
    public View contentView;

    /**
     * Centred indicator laid over contentView by onCreateView; null until the view exists.
     */
    public LoadingStateView loadingView;

    /**
     * A single receiver instance, attached as a lifecycle observer on the storage screen only, so
     * it registers on resume and unregisters on pause of the hand-driven lifecycle.
     */
    public final ClearOfflineDatabaseObserver clearOfflineObserver = new ClearOfflineDatabaseObserver();

    /**
     * Lifecycle that tracks this fragment's view: the fragment callbacks push events into it, and
     * onDestroyView replaces it with a fresh holder. A fresh holder starts at INITIALIZED, so a
     * recreated view gets a new lifecycle instead of reusing a destroyed one.
     */
    public LifecycleHolder viewLifecycleOwner = new LifecycleHolder();

    /**
     * PreferenceFragmentCompat asks this fragment for the target of its screen and dialog
     * callbacks; returning the parent sends them there. The helpers below cast the result to
     * SettingsFragment, so a non-null parent of another type would throw ClassCastException.
     */
    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onViewCreated, so setLoading can reach both views. The loading state
        // stays on until onChanged receives the first user value, and LiveData delivers that value
        // only once the holder has reached STARTED.
        if (getRootScreenKeys().contains(getPreferenceScreen().getKey())) {
            setLoading(true);
            viewModel.getUser().observe(getPreferenceLifecycleOwner(), this);
        }
        // Only the storage screen listens for offline-clear broadcasts; the observer's annotated
        // methods then run on the holder's resume and pause events.
        if (getString(R.string.preference_key_app_storage_screen).equals(getPreferenceScreen().getKey())) {
            getPreferenceLifecycleOwner().getLifecycle().addObserver(clearOfflineObserver);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to this fragment, so each screen instance has its own view model.
        viewModel = new ViewModelProvider(this).get(AutoSaveUserViewModel.class);

        // Listens on the parent's result channel for the profile deletion flow. When a deleted
        // profile is reported, the screen shows the loading state and adds a headless
        // LogoutFragment under the tag that onChanged checks, so the indicator stays up while that
        // fragment exists.
        if (getParentFragment() != null) {
            FragmentKt.setFragmentResultListener(getParentFragment(), "profile_deletion_module_fragment_profile_deleted", (requestKey, result) -> {
                if (result.getBoolean("profile_deleted", false)) {
                    setLoading(true);
                    getChildFragmentManager().beginTransaction().add(LogoutFragment.newInstance(), "logout_fragment").commit();
                }
                // The listener is a Kotlin function type, so Java must return Unit.INSTANCE.
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String key) {
        // Inflates the full tree and roots it at the preference screen whose key is passed in; a
        // null key gives the top screen. Each sub-screen is therefore a separate instance of this
        // fragment that runs this whole setup and skips the preferences it does not contain.
        setPreferencesFromResource(de.alpstein.alpregio.HistorischesWeserbergland.R.xml.preferences, key);

        // Every account entry starts hidden, and onChanged later reveals the sign-in entry or the
        // account entries. This keeps both sets from showing together before the first user value
        // arrives.
        PreferenceCategory accountCategory = getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        if (accountCategory != null) {
            for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                Preference preference = accountCategory.getPreference(i);
                preference.setVisible(false);
            }

            // With the buddy beacon flag off, the PelvaNix entry is removed from the category
            // instead of hidden, so the later lookup in onChanged returns null and its click
            // handler is skipped.
            if (!getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
                Preference pelvaNixPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_pelvanix_screen));
                accountCategory.removePreference(pelvaNixPref);
            }
        }

        // "Save images to external storage" switch
        SwitchPreference prefSavePhotos =
                getPreferenceManager().findPreference(getString(R.string.preference_key_app_general_save_images_to_storage));
        // A change listener runs before the new value is stored, so onSaveImagesToggled defers the
        // hint refresh.
        if (prefSavePhotos != null) {
            prefSavePhotos.setOnPreferenceChangeListener((preference, newValue) -> onSaveImagesToggled(preference, newValue));
        }
        // Sets the hint once when the screen is built; after that, toggling the switch refreshes
        // it.
        updateSaveImagesHint();

        // "Sync images with mobile data" switch
        SwitchPreference prefMobileDataSync =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_mobile_data_sync_images));
        if (prefMobileDataSync != null) {
            prefMobileDataSync.setOnPreferenceChangeListener((preference, newValue) -> onMobileDataSyncToggled(preference, newValue));
        }

        // Reset dialogs
        Preference resetDialogs = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_reset_dialogs));
        if (resetDialogs != null) {
            resetDialogs.setOnPreferenceClickListener(this::resetDialogs);
        }

        // Resync
        Preference resync = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_resync));
        if (resync != null) {
            resync.setOnPreferenceClickListener(this::confirmResync);
        }

        // Clear offline-content
        Preference clearOfflineContent = findPreference(getString(R.string.preference_key_app_storage_clear_offline_content));
        if (clearOfflineContent != null) {
            clearOfflineContent.setOnPreferenceClickListener(this::clearOfflineContent);
        }

        // The sync log pair: a switch that enables writing the log, and an entry that shares it.
        SwitchPreference prefWriteSyncLog =
                findPreference(getString(R.string.preference_key_app_general_activate_sync_debug));

        Preference prefSendSyncLog =
                findPreference(getString(R.string.preference_key_app_general_show_sync_debug));

        // When writing is off and the share entry exists, both are hidden. The change listener is
        // attached in both cases and writes the new value into the sync settings.
        if (prefWriteSyncLog != null) {
            if (!prefWriteSyncLog.isChecked() && prefSendSyncLog != null) {
                prefWriteSyncLog.setVisible(false);
                prefSendSyncLog.setVisible(false);
            }
            prefWriteSyncLog.setOnPreferenceChangeListener((preference, newValue) -> onWriteSyncLogToggled(preference, newValue));
        }

        if (prefSendSyncLog != null) {
            prefSendSyncLog.setOnPreferenceClickListener(this::shareSyncLog);
        }

        SwitchPreference prefWriteLog =
                findPreference(getString(R.string.preference_key_app_general_activate_support_debug));

        Preference prefSendLog =
                findPreference(getString(R.string.preference_key_app_general_show_support_debug));

        // Same rule as the sync log, except that the switch's parent group is hidden as well,
        // which hides every entry in that group.
        if (prefWriteLog != null) {
            if (!prefWriteLog.isChecked() && prefSendLog != null) {
                prefWriteLog.setVisible(false);
                prefSendLog.setVisible(false);

                Preference dependency = prefWriteLog.getParent();
                if (dependency != null) {
                    dependency.setVisible(false);
                }
            }
            prefWriteLog.setOnPreferenceChangeListener((preference, newValue) -> onFileLoggingToggled(preference, newValue));
        }

        if (prefSendLog != null) {
            prefSendLog.setOnPreferenceClickListener(this::shareAppLog);
        }

        SwitchPreference prefActivateGpsDebugging =
                findPreference(getString(R.string.preference_key_app_tracking_gps_debugging_enabled));

        Preference prefExportGpsTracks =
                findPreference(getString(R.string.preference_key_app_tracking_recorded_gps_csv));

        // GPS debugging entries are hidden only when the switch is off. If the switch has a parent
        // group, hiding that group hides everything in it; otherwise the switch and the export
        // entry are hidden one by one. Because activated is false inside this branch, each
        // setVisible here hides.
        if (prefActivateGpsDebugging != null) {
            boolean activated = prefActivateGpsDebugging.isChecked();

            if (!activated) {
                Preference dependency = prefActivateGpsDebugging.getParent();

                if (dependency != null) {
                    dependency.setVisible(activated);
                } else {
                    prefActivateGpsDebugging.setVisible(activated);

                    if (prefExportGpsTracks != null) {
                        prefExportGpsTracks.setVisible(activated);
                    }
                }
            }
        }

        if (prefExportGpsTracks != null) {
            prefExportGpsTracks.setOnPreferenceClickListener(this::exportGpsTracks);
        }

        Preference prefStorageOfflineContent =
                findPreference(getString(R.string.preference_key_app_storage_offline_content));

        if (prefStorageOfflineContent != null) {
            prefStorageOfflineContent.setOnPreferenceClickListener(this::openOfflineContent);
        }

        Preference prefStorageOfflineMaps =
                findPreference(getString(R.string.preference_key_app_storage_offline_maps));

        if (prefStorageOfflineMaps != null) {
            prefStorageOfflineMaps.setOnPreferenceClickListener(this::openOfflineMaps);
        }

        // Developer settings: enable/disable the screen
        Preference prefDeveloperMode = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_mode_screen));
        if (prefDeveloperMode != null) {
            // Only visible if the developer mode was unlocked
            DeveloperSettings appServices = OAApplication.getAppServices(getContext());
            prefDeveloperMode.setVisible(appServices != null && appServices.isDeveloperModeActive());
        }

        // show device statistics
        Preference prefShowDeviceStatistics =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_show_device_statistics));

        if (prefShowDeviceStatistics != null) {
            prefShowDeviceStatistics.setOnPreferenceClickListener(this::showDeviceStatistics);
        }

        // write log
        CheckBoxPreference prefWriteToLogPriority =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_write_log));

        // log priority
        ListPreference prefLogPriority =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_log_priority));

        Preference prefSendToLogPriority =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_send_log));

        // The priority and send entries follow the write-log checkbox: their enabled state comes
        // from the stored setting when the screen opens. The listener keeps them in step
        // afterwards and returns true, so the new checkbox value is stored.
        if (prefWriteToLogPriority != null) {
            boolean currentWriteLogSetting = DeveloperSettings.isWriteLogEnabled();

            if (prefLogPriority != null) {
                prefLogPriority.setEnabled(currentWriteLogSetting);
            }

            if (prefSendToLogPriority != null) {
                prefSendToLogPriority.setEnabled(currentWriteLogSetting);
            }

            //noinspection DuplicatedCode
            prefWriteToLogPriority.setOnPreferenceChangeListener((preference, newValue) -> {
                boolean enabled = (boolean) newValue;

                if (prefLogPriority != null) {
                    prefLogPriority.setEnabled(enabled);
                }
                if (prefSendToLogPriority != null) {
                    prefSendToLogPriority.setEnabled(enabled);
                }

                return true;
            });
        }

        // logger-priority
        if (prefLogPriority != null) {
            // Shows the label of the stored priority as the summary now and after each change.
            bindSummary(prefLogPriority);
        }

        // send app log
        if (prefSendToLogPriority != null) {
            // Log deletion is wired only on screens that also have the send entry.
            prefSendToLogPriority.setOnPreferenceClickListener(this::shareLogFolder);
            Preference prefDeleteLog =
                    getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_delete_log));

            if (prefDeleteLog != null) {
                prefDeleteLog.setOnPreferenceClickListener(this::deleteLogFiles);
            }
        }

        // The resource decides which override is useful. With split screen on by default, the
        // force option is hidden and suppress stays; with it off, suppress is hidden and force
        // stays. For example, use_split_screen true hides only the force checkbox.
        boolean useSplitScreen = getResources().getBoolean(de.alpstein.alpregio.HistorischesWeserbergland.R.bool.use_split_screen);

        // force the menu to split screen independent of the resource file
        CheckBoxPreference prefForceSplitScreen =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_force_split_screen));

        if (prefForceSplitScreen != null && useSplitScreen) {
            prefForceSplitScreen.setVisible(false);
        }

        // suppress splitscreen
        CheckBoxPreference prefSuppressSplitScreen =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_suppress_split_screen));

        if (prefSuppressSplitScreen != null && !useSplitScreen) {
            prefSuppressSplitScreen.setVisible(false);
        }

        ListPreference prefOfflineDirectory =
                findPreference(getString(R.string.preference_key_app_developer_offline_directory));

        if (prefOfflineDirectory != null) {
            // The summary shows the folder in use; once bindChangeListener runs below, the list
            // summary switches to the matching entry label, which includes the same path.
            prefOfflineDirectory.setSummary(FileSource.getResourcesCachePath(requireContext()));

            // LinkedHashMap keeps insertion order, so the list shows Internal first and then the
            // external volumes in the order the platform returns them. For example, two external
            // folders get the keys External and External 2; a third would be External 3.
            Map<String, File> dirs = new LinkedHashMap<>();
            dirs.put("Internal", requireContext().getFilesDir());
            File[] externalDirs = requireContext().getExternalFilesDirs(null);

            // getExternalFilesDirs can hold null elements for volumes that are not available at
            // the moment, which is why the loop below checks each value.
            if (externalDirs != null && externalDirs.length > 0) {
                for (int i = 0; i < externalDirs.length; i++) {
                    dirs.put(i == 0 ? "External" : "External " + (i + 1), externalDirs[i]);
                }
            }

            List<CharSequence> displayNames = new ArrayList<>();
            List<CharSequence> paths = new ArrayList<>();

            // Null folders are dropped, so names and values stay index-aligned: each display name
            // is the label, a colon and the absolute path, and each entry value is the bare
            // absolute path that FileSource receives.
            for (Map.Entry<String, File> entry : dirs.entrySet()) {
                if (entry != null && entry.getValue() != null) {
                    displayNames.add(entry.getKey().concat(": ").concat(entry.getValue().getAbsolutePath()));
                    paths.add(entry.getValue().getAbsolutePath());
                }
            }

            // Both arrays come from the same filtered entries, so ListPreference maps entry i to
            // value i.
            prefOfflineDirectory.setEntries(displayNames.toArray(new CharSequence[0]));
            prefOfflineDirectory.setEntryValues(paths.toArray(new CharSequence[0]));

            // bindChangeListener also calls this listener right away with the stored value: the
            // folder in use, stored here (nothing stored would hand over ""). The callback receives
            // this fragment and the list preference so it can report errors and change the selection.
            prefOfflineDirectory.setValue(FileSource.getResourcesCachePath(requireContext()));
            // Returns true so the picked path is stored and shown at once. If the move later
            // fails, OfflineDirectoryCallback sets the value back to the path still in use.
            bindChangeListener(prefOfflineDirectory, (preference, newValue) -> {
                FileSource.setResourcesCachePath(newValue.toString(), new OfflineDirectoryCallback(this, prefOfflineDirectory));
                return true;
            });
        }

        ListPreference prefApiServer =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server));

        EditTextPreference prefApiServerOtherHostname =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server_other_hostname));

        // bindSummary first puts the stored hostname into its summary; setupApiServerPreference
        // then overwrites that summary to match the chosen server, so the call order decides which
        // text is shown.
        if (prefApiServer != null && prefApiServerOtherHostname != null) {
            bindSummary(prefApiServerOtherHostname);

            setupApiServerPreference(prefApiServer, prefApiServerOtherHostname);
        }

        ButtonPreference prefApiServerInfo =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server_info));

        if (prefApiServerInfo != null) {
            // The lambda captures the button preference so the server info page can use its title.
            prefApiServerInfo.setOnPreferenceClickListener(preference -> showApiServerInfo(prefApiServerInfo, preference));
        }

        EditTextPreference prefApiDebugUserToken =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_debug_user_token));

        if (prefApiDebugUserToken != null) {
            bindDebugTokenChange(prefApiDebugUserToken);
        }

        // Navigation Server
        ListPreference prefNavigationServer =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_navigation_server));

        EditTextPreference prefNavigationServerCustomHostname =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_navigation_server_other_hostname));

        // bindSummary sets the initial summary from the stored value.
        // setupNavigationServerPreference then sets its own summaries and installs its own change
        // listener in place of the one bindSummary attached.
        if (prefNavigationServer != null && prefNavigationServerCustomHostname != null) {
            bindSummary(prefNavigationServer);

            setupNavigationServerPreference(prefNavigationServer, prefNavigationServerCustomHostname);
        }

        EditTextPreference prefHelpMeChuck = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_help_me_chuck));

        if (prefHelpMeChuck != null) {
            bindHelpMeChuck(prefHelpMeChuck);
        }

        EditTextPreference prefPushToken = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_push_token));

        // Both token fields are filled only when ServiceHelper reports that the service is
        // available; otherwise they keep their inflated text.
        if (prefPushToken != null && ServiceHelper.isAvailable(requireContext())) {
            showPushToken(prefPushToken);
        }

        EditTextPreference prefFirebaseAbTestingToken =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_firebase_ab_testing_token));

        if (prefFirebaseAbTestingToken != null && ServiceHelper.isAvailable(requireContext())) {
            showFirebaseToken(prefFirebaseAbTestingToken);
        }

        ListPreference prefCustomMapFPS =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_custom_map_view_fps));

        // Map FPS and map theme only need their summary to show the label of the stored value.
        if (prefCustomMapFPS != null) {
            bindSummary(prefCustomMapFPS);
        }

        ListPreference prefMapTheme =
                getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_map_theme));

        if (prefMapTheme != null) {
            bindSummary(prefMapTheme);
        }

        Preference prefAppPermissions = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_permissions));

        if (prefAppPermissions != null) {
            prefAppPermissions.setOnPreferenceClickListener(this::openAppPermissions);
        }

        Preference prefInfoVersion = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_version));

        if (prefInfoVersion != null) {
            // The version name is shown as the summary; a click opens the full version details.
            prefInfoVersion.setSummary(VersionInfo.getVERSION_NAME());
            prefInfoVersion.setOnPreferenceClickListener(this::showVersionInfo);
        }

        Preference prefLicenses = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_licenses));

        if (prefLicenses != null) {
            prefLicenses.setOnPreferenceClickListener(this::showLicenses);
        }
    }

    /**
     * Wraps the superclass list in a FrameLayout so a LoadingStateView can be centred over it;
     * setLoading switches between the two.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout rootView = new FrameLayout(requireContext());
        rootView.addView(contentView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        loadingView = new LoadingStateView(getContext());
        FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        loadingLayoutParams.gravity = Gravity.CENTER;
        rootView.addView(loadingView, loadingLayoutParams);

        // Zero durations make RecyclerView apply entry additions, changes, moves and removals
        // without animation, so the batch of visibility changes in onChanged shows up at once.
        if (getListView().getItemAnimator() != null) {
            getListView().getItemAnimator().setAddDuration(0);
            getListView().getItemAnimator().setChangeDuration(0);
            getListView().getItemAnimator().setMoveDuration(0);
            getListView().getItemAnimator().setRemoveDuration(0);
        }

        return rootView;
    }

    /**
     * Before the fragment goes away, the sync log file and GPS track files are removed if their
     * switches are off.
     */
    @Override
    public void onDestroy() {
        deleteSyncLogFile();
        deleteGpsTracks();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Sending ON_DESTROY makes LiveData drop the user observer and moves the clear-offline
        // observer to destroyed; the next onActivityCreated registers them again on the new
        // holder.
        viewLifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        viewLifecycleOwner = new LifecycleHolder();
        super.onDestroyView();
    }

    /**
     * Events are forwarded after super on the way up and before super on the way down, so the
     * holder's state changes inside the fragment's own transitions.
     */
    @Override
    public void onPause() {
        viewLifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        viewLifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        viewLifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onStop() {
        viewLifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    /**
     * The holder becomes CREATED only once a view exists, which ties its observers to the view
     * rather than to the fragment instance.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewLifecycleOwner.getLifecycle().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    /**
     * Removes the sync log files only when writing them is switched off, so a log that is still
     * enabled survives. The sync logger may be a StackedLogger or a single FileLogger; both
     * resolve to files through FileLogger.getLogFile.
     */
    public void deleteSyncLogFile() {
        boolean logEnabled = RepositoryManager.instance(requireContext()).get(RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE);

        if (!logEnabled) {
            Logger syncLog = RepositoryManager.instance(requireContext()).getSyncLogger();

            // In a stack, only its FileLogger members have files; other loggers are skipped.
            if (syncLog instanceof StackedLogger) {
                StackedLogger stacked = (StackedLogger) syncLog;

                for (Logger logger : stacked.getLoggers()) {
                    if (logger instanceof FileLogger) {
                        FileLogger fileLogger = (FileLogger) logger;
                        File file = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
                        if (file != null && file.exists()) {
                            file.delete();
                        }
                    }
                }
            } else if (syncLog instanceof FileLogger) {
                FileLogger fileLogger = (FileLogger) syncLog;
                File file = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Owner for observers whose lifetime should match this fragment's view; the field behind it is
     * replaced in onDestroyView.
     */
    public LifecycleOwner getPreferenceLifecycleOwner() {
        return viewLifecycleOwner;
    }

    /**
     * Called with the current user each time the view model publishes one, with null when signed
     * out, and updates whichever account entries this screen contains.
     */
    @Override
    public void onChanged(@Nullable User user) {
        // Clears the loading state unless a LogoutFragment added by this fragment is still
        // present, in which case the indicator stays up until the logout finishes.
        setLoading(getChildFragmentManager().findFragmentByTag("logout_fragment") != null);

        // A screen is expected to hold either the account category from the top screen or the
        // sign-in category from the account screen; the else-if below handles the first one found.
        String signInKey = getString(R.string.preference_key_account_sign_in);
        PreferenceCategory accountCategory = getPreferenceScreen().findPreference(getString(R.string.preference_key_account_category));
        PreferenceCategory appCategory = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_category));
        ButtonPreference prefSignOut = getPreferenceScreen().findPreference(getString(R.string.preference_key_account_sign_out));
        MultilinePreferenceCategory signInCategory = getPreferenceScreen().findPreference(getString(R.string.preference_key_account_sign_in_category));

        if (accountCategory != null) {
            // Signed out: every account entry except sign-in is hidden.
            if (user == null) {
                for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                    Preference preference = accountCategory.getPreference(i);
                    boolean shouldBeVisible = preference.getKey().equals(signInKey);
                    preference.setVisible(shouldBeVisible);
                }

                // The row is made unselectable, so only the button's own click listener opens the
                // login.
                ButtonPreference prefSignIn = accountCategory.findPreference(getString(R.string.preference_key_account_sign_in));
                prefSignIn.setVisible(true);
                prefSignIn.setSelectable(false);
                prefSignIn.setClickListener(this::openLogin);

                Preference prefLanguageRegion = appCategory.findPreference(getString(R.string.preference_key_app_language_region));
                if (prefLanguageRegion != null) {
                    prefLanguageRegion.setOnPreferenceClickListener(this::openLanguageSettings);
                }
            } else {
                // Signed in: the inverse of the signed-out case, with every account entry except
                // sign-in shown.
                for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
                    Preference preference = accountCategory.getPreference(i);
                    boolean shouldBeVisible = !preference.getKey().equals(signInKey);
                    preference.setVisible(shouldBeVisible);
                }

                // Membership is shown only when pro upgrades are enabled for this app.
                Preference prefMembership = accountCategory.findPreference(getString(R.string.preference_key_account_membership_screen));
                prefMembership.setVisible(PurchaseSettings.isProUpgradesEnabled(requireContext()));
                prefMembership.setOnPreferenceClickListener(this::openMembership);

                Preference prefAccountLanguageRegion = accountCategory.findPreference(getString(R.string.preference_key_account_language_region));
                if (prefAccountLanguageRegion != null) {
                    prefAccountLanguageRegion.setOnPreferenceClickListener(this::openAccountLanguage);
                }

                // The app-level language entry is hidden because the account category has its own
                // language entry while a user is signed in.
                Preference prefAppLanguageRegion = appCategory.findPreference(getString(R.string.preference_key_app_language_region));
                prefAppLanguageRegion.setVisible(false);

                Preference prefAccountNotifications = accountCategory.findPreference(getString(R.string.preference_key_account_notifications));
                prefAccountNotifications.setOnPreferenceClickListener(this::openNotifications);

                Preference prefAccountPrivacy = accountCategory.findPreference(getString(R.string.preference_key_app_privacy_screen));
                prefAccountPrivacy.setOnPreferenceClickListener(this::openPrivacy);

                Preference prefPelvaNix = accountCategory.findPreference(getString(R.string.preference_key_app_pelvanix_screen));
                if (prefPelvaNix != null) {
                    prefPelvaNix.setOnPreferenceClickListener(this::openPelvaNix);
                }

                // Connected accounts appear only when the user has at least one.
                Preference prefConnectedAccounts = accountCategory.findPreference(getString(R.string.preference_key_account_connected_accounts));
                if (prefConnectedAccounts != null) {
                    if (user.getConnectedAccounts().isEmpty()) {
                        prefConnectedAccounts.setVisible(false);
                    } else {
                        prefConnectedAccounts.setVisible(true);
                        prefConnectedAccounts.setOnPreferenceClickListener(this::openConnectedAccounts);
                    }
                }
            }
        } else if (signInCategory != null) {
            // The summary is built line by line: the welcome text, then the contact e-mail, then
            // the backend id as a third line only when it is non-empty.
            if (user != null) {
                String gauf = getString(R.string.salutation_welcome) + "\n" + user.getContact().getEmail();

                String backendId = SyncUtils.getBackendId(user);

                if (backendId != null && !backendId.isEmpty()) {
                    gauf += "\n" + backendId;
                }

                signInCategory.setSummary(gauf);
            }

            // Signed in: sign-out is enabled, and delete is enabled only when a host delegate
            // exists. Signed out: with a host, the account screen closes itself; without one, both
            // buttons are disabled.
            if (prefSignOut != null) {
                if (user != null) {
                    ButtonPreference prefDelete = findPreference(getString(R.string.preference_key_account_delete));
                    if (prefDelete != null && getFragmentCallbacks() != null) {
                        prefDelete.setEnabled(true);
                        prefDelete.setClickListener(this::showDeleteAccountDialog);
                    }

                    prefSignOut.setEnabled(true);
                    prefSignOut.setSelectable(false);
                    prefSignOut.setClickListener(this::showSignOutDialog);
                } else {
                    if (getFragmentCallbacks() != null) {
                        getFragmentCallbacks().close();
                    } else {
                        prefSignOut.setEnabled(false);

                        ButtonPreference prefDelete = findPreference(getString(R.string.preference_key_account_delete));
                        if (prefDelete != null) {
                            prefDelete.setEnabled(false);
                        }
                    }
                }
            }
        }

        // The debug token handler is attached again on every user update, so it stays in place
        // whatever the user state.
        EditTextPreference prefDebugToken = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_debug_user_token));
        if (prefDebugToken != null) {
            bindDebugTokenChange(prefDebugToken);
        }
    }

    /**
     * Does nothing before onCreateView has built both views. INVISIBLE keeps the list's layout
     * size under the indicator, whereas GONE would drop it.
     */
    public void setLoading(boolean isLoading) {
        if (contentView == null || loadingView == null) return;

        if (isLoading) {
            contentView.setVisibility(View.INVISIBLE);
            loadingView.setState(LoadingStateView.State.BUSY);
        } else {
            contentView.setVisibility(View.VISIBLE);
            loadingView.setState(LoadingStateView.State.IDLE);
        }
    }

    /**
     * Returning true lets the switch store its value, and the same value is written to the sync
     * settings.
     */
    public boolean onWriteSyncLogToggled(Preference preference, Object value) {
        RepositoryManager.instance(getContext()).set(RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE, (boolean) value);
        return true;
    }

    public boolean onMobileDataSyncToggled(Preference preference, Object value) {
        RepositoryManager.instance(getContext()).set(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA, (boolean) value);
        return true;
    }

    /**
     * The change listener runs before the switch stores its value, so the hint update is posted to
     * the main looper and reads the state after the change.
     */
    public boolean onSaveImagesToggled(Preference preference, Object value) {
        new Handler(Looper.getMainLooper()).post(this::updateSaveImagesHint);
        return true;
    }

    public void updateSaveImagesHint() {
        Preference saveImagesHint = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_save_images_to_storage_hint));
        if (saveImagesHint != null) {
            File mediaFolder = ImageIntent.getMediaFolder(this, false);
            // With no media folder the hint is empty; otherwise the template is filled with the
            // folder path.
            saveImagesHint.setSummary(mediaFolder != null ? StringTemplate.from(requireContext(), R.string.settings_save_photo_android_hint).with(mediaFolder.getPath()).format() : "");
        }
    }

    /**
     * Enables or disables writing for every non-confidential FileLogger inside a StackedLogger. A
     * logger that is not a stack is left as it is. The value is captured in the supplier at toggle
     * time, and true is returned even when no configuration exists.
     */
    public static boolean onFileLoggingToggled(Preference preference, Object value) {
        boolean enabled = (boolean) value;

        Configuration configuration = OA.getSharedConfiguration();

        if (configuration == null) {
            // strange event....ignore it
            return true;
        }

        Logger logger = configuration.getLogger();

        if (logger instanceof StackedLogger) {
            StackedLogger stacked = (StackedLogger) logger;

            for (Logger log : stacked.getLoggers()) {
                if (!log.isConfidentialLogger() && log instanceof FileLogger) {
                    log.setLogEnabled(() -> enabled);
                }
            }
        }

        return true;
    }

    /**
     * Starts a chain of async steps: the auto-login check, then logoutBeforeTokenChange,
     * onLogoutCompleted, token validation, loginWithSession and finally onLoginResult.
     */
    public boolean onDebugTokenChanged(Preference preference, Object value) {
        // A non-string value is rejected and returning false keeps it from being stored.
        if (!(value instanceof String)) {
            Toast.makeText(getContext(), "Error: invalid token type (not a string)", Toast.LENGTH_LONG).show();
            return false;
        }

        String userToken = (String) value;
        OAX oax = new OAX(requireContext());

        // The current user has to be logged out before the new token can be validated
        oax.communityX().user()
            .canAutoLogin()
            .async(result -> logoutBeforeTokenChange(oax, userToken, result));

        // Returns true so the typed token is stored at once, before any of the async steps have
        // finished.
        return true;
    }

    /**
     * Without an active session, the user is logged out only if the view model holds a user or the
     * auto-login check returned a result. If neither is the case, a request that resolves at once
     * with Unit is used, so onLogoutCompleted runs the same way in both paths.
     */
    public void logoutBeforeTokenChange(OAX oax, String userToken, Unit result) {
        BaseRequest<Unit> request;
        if (oax.communityX().user().getActiveSession() == null) {
            if ((viewModel == null || viewModel.getUser().getValue() == null) && result == null) {
                // Nobody is logged in, so nothing has to be logged out
                request = RequestFactory.createResultRequest(Unit.INSTANCE);
            } else {
                request = RepositoryManager.instance(requireContext()).logoutUser();
            }
        } else {
            request = RepositoryManager.instance(requireContext()).logoutUser();
        }
        request.async(logoutResult -> onLogoutCompleted(oax, userToken, logoutResult));
    }

    /**
     * A null result means the logout failed, and the token is not validated.
     */
    public void onLogoutCompleted(OAX oax, String userToken, Unit result) {
        if (result == null) {
            Toast.makeText(getContext(), "Error: logging out from the current user-account failed...", Toast.LENGTH_LONG).show();
        } else {
            // The validated session is passed on to loginWithSession; a failed validation hands on
            // a null session.
            oax.communityX().user()
                .validateToken("ChuckNorris", userToken)
                .async(session -> loginWithSession(oax, session));
        }
    }

    /**
     * Prepares the login with the validated session; onLoginResult receives the resulting session,
     * or null.
     */
    public void loginWithSession(OAX oax, Session session) {
        oax.communityX().user()
            .prepareLogin(session, false)
            .async(this::onLoginResult);
    }

    /**
     * On success a community sync is requested so that data for the new user is loaded.
     */
    public void onLoginResult(Session session) {
        if (session != null) {
            Toast.makeText(getContext(), "Success. Chuck Norris hijacked " + session.getUserId(), Toast.LENGTH_LONG).show();
            RepositoryManager.instance(requireContext()).requestCommunitySync();
        } else {
            Toast.makeText(getContext(), "That didn't work. Even Chuck Norris can't hijack the session with such a token", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs a developer command typed into the text field. Two command strings are recognised: one
     * forces a crash report and one copies the auto-login session to the clipboard. Any other text
     * does nothing apart from the toast.
     */
    public boolean onDebugCommand(Preference preference, Object value) {
        if (value instanceof String) {
            String command = (String) value;

            switch (command) {
                case "#Chuck#Crash":
                    CrashlyticsAccess.produceCrash();
                    break;
                case "#Chuck#DumpSession":
                    new OAX(requireContext()).communityX().user().autoLogin().async(this::copySessionToClipboard);
                    break;
            }
        }

        // The toast appears for every input, including unknown commands.
        Toast.makeText(getContext(), "Chuck Norris knows what happened", Toast.LENGTH_SHORT).show();

        // Returns false so the command text is never stored in the preference.
        return false;
    }

    /**
     * Writes the session fields one per line as key=value pairs; without a session the clip holds
     * a fixed message.
     */
    public void copySessionToClipboard(Session session) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = null;

        if (session != null) {
            clip = ClipData.newPlainText("Copied Text", "token=" + session.getToken() + "\nusername=" + session.getUsername() + "\nuserId=" + session.getUserId() + "\naccountId=" + session.getAccountId() + "\nlastLogin=" + session.getLastAuthenticationAt());
        } else {
            clip = ClipData.newPlainText("Copied Text", "No valid session");
        }

        if (clipboard != null && clip != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Sets the server summaries from the stored choice and from the server actually configured.
     * With no shared configuration, production is assumed as the active server.
     */
    public void setupApiServerPreference(ListPreference prefApiServer, EditTextPreference prefApiServerOtherHostname) {
        Configuration activeConf = OA.getSharedConfiguration();

        Configuration.ApiServer activeServer = activeConf != null ? activeConf.getApiServer() : Configuration.ApiServer.production();

        String dev_defaultValue = getString(R.string.preference_value_app_developer_api_server_default);

        // Names of the servers
        String dev_productionName = getString(R.string.preference_value_app_developer_api_server_production);
        String dev_approvalName = getString(R.string.preference_value_app_developer_api_server_approval);
        String dev_developmentName = getString(R.string.preference_value_app_developer_api_server_development);
        String dev_otherName = getString(R.string.preference_value_app_developer_api_server_other);

        // dev_productionName is reused to hold the label of the active server. It keeps the
        // production label only when that server is production; otherwise it takes the approval,
        // development or other label.
        if (activeServer.isProduction()) {
        } else if (activeServer.isApproval()) {
            dev_productionName = dev_approvalName;
        } else if (activeServer.isDevelopment()) {
            dev_productionName = dev_developmentName;
        } else {
            dev_productionName = dev_otherName;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // The stored list value is compared with these label strings. For example, with the
        // default stored and approval active, the summary reads the default label followed by the
        // approval label in parentheses, and the hostname summary shows the active server's host.
        if (prefApiServer.getValue().equals(dev_defaultValue)) {
            prefApiServerOtherHostname.setEnabled(false);
            prefApiServerOtherHostname.setSummary(activeServer.getValue());

            // Show the default entry together with the name of the active server
            prefApiServer.setSummary(dev_defaultValue.concat(" (").concat(dev_productionName).concat(")"));
        } else if (prefApiServer.getValue().equals(dev_approvalName)) {
            prefApiServerOtherHostname.setEnabled(false);
            prefApiServerOtherHostname.setSummary(Configuration.ApiServer.approval().getValue());
            prefApiServer.setSummary(prefApiServer.getValue());
        } else if (prefApiServer.getValue().equals(dev_developmentName)) {
            prefApiServerOtherHostname.setEnabled(false);
            prefApiServerOtherHostname.setSummary(Configuration.ApiServer.development().getValue());
            prefApiServer.setSummary(prefApiServer.getValue());
        } else if (prefApiServer.getValue().equals(dev_otherName)) {
            // For the other server, the hostname field becomes editable only in developer mode;
            // without app services its enabled state is left as inflated.
            DeveloperSettings appServices = OAApplication.getAppServices(getContext());
            if (appServices != null) {
                prefApiServerOtherHostname.setEnabled(appServices.isDeveloperModeActive());
            }
            // The custom hostname is read directly from SharedPreferences under the key of the
            // hostname field.
            String newOtherHostName = sharedPreferences.getString(
                    getString(R.string.preference_key_app_developer_api_server_other_hostname), null);
            prefApiServerOtherHostname.setSummary(newOtherHostName);
            prefApiServer.setSummary(prefApiServer.getValue());
        } else {
            // We use the production-server as fallback!
            prefApiServerOtherHostname.setEnabled(false);
            prefApiServerOtherHostname.setSummary(Configuration.ApiServer.production().getValue());
            prefApiServer.setSummary(prefApiServer.getValue());
        }

        // dev_productionName is reassigned above and so is not effectively final; this copy can be
        // captured by the lambda.
        String activeServerName = dev_productionName;
        prefApiServer.setOnPreferenceChangeListener((preference, value) -> onApiServerSelected(prefApiServer,
                dev_defaultValue,
                prefApiServerOtherHostname,
                activeServer,
                activeServerName,
                dev_approvalName,
                dev_developmentName,
                dev_otherName,
                preference,
                value));
    }

    /**
     * Returns false, so the list does not store the choice now. onApiServerChanged stores it later
     * with setValue once the auto-login check answers, or refuses it.
     */
    public boolean onApiServerSelected(final ListPreference prefApiServer,
                                        final String dev_defaultValue,
                                        final EditTextPreference prefApiServerOtherHostname,
                                        final Configuration.ApiServer activeServer,
                                        final String dev_productionName,
                                        final String dev_approvalName,
                                        final String dev_developmentName,
                                        final String dev_otherName,
                                        Preference preference,
                                        Object value) {
        // We will logout the user if its possible!
        new OAX(getContext())
            .communityX().user()
            .canAutoLogin()
            .async(result -> onApiServerChanged(prefApiServer,
                    value,
                    dev_defaultValue,
                    prefApiServerOtherHostname,
                    activeServer,
                    dev_productionName,
                    dev_approvalName,
                    dev_developmentName,
                    dev_otherName,
                    result));
        return false;
    }

    public void onApiServerChanged(ListPreference prefApiServer,
                                    Object value,
                                    String dev_defaultValue,
                                    EditTextPreference prefApiServerOtherHostname,
                                    Configuration.ApiServer activeServer,
                                    String dev_productionName,
                                    String dev_approvalName,
                                    String dev_developmentName,
                                    String dev_otherName,
                                    Unit result) {

        // Continues when the dms__enabled flag is on or when the auto-login check returned null,
        // meaning there is no session to end. Otherwise the change is refused with a toast and the
        // old value stays stored.
        if (getResources().getBoolean(R.bool.dms__enabled) || result == null) {
            // No previous session...or its possible to keep the current user-session...just proceed
            prefApiServer.setValue(value.toString());

            if (value.equals(dev_defaultValue)) {
                prefApiServerOtherHostname.setEnabled(false);
                prefApiServerOtherHostname.setSummary(activeServer.getValue());

                // Show the default entry together with the name of the active server
                prefApiServer.setSummary(value.toString().concat(" (").concat(dev_productionName).concat(")"));
            } else if (value.equals(dev_approvalName)) {
                prefApiServerOtherHostname.setEnabled(false);
                prefApiServerOtherHostname.setSummary(Configuration.ApiServer.approval().getValue());
                prefApiServer.setSummary(value.toString());
            } else if (value.equals(dev_developmentName)) {
                prefApiServerOtherHostname.setEnabled(false);
                prefApiServerOtherHostname.setSummary(Configuration.ApiServer.development().getValue());
                prefApiServer.setSummary(value.toString());
            } else if (value.equals(dev_otherName)) {
                // Unlike the setup, a newly chosen other server enables the hostname field
                // regardless of developer mode and shows the field's current text.
                prefApiServerOtherHostname.setEnabled(true);
                prefApiServerOtherHostname.setSummary(prefApiServerOtherHostname.getText());
                prefApiServer.setSummary(value.toString());
            } else {
                // We use the production-server as fallback!
                prefApiServerOtherHostname.setEnabled(false);
                prefApiServerOtherHostname.setSummary(Configuration.ApiServer.production().getValue());
                prefApiServer.setSummary(value.toString());
            }

            Toast.makeText(getContext(), "Api-Server changed: You should force-restart the application", Toast.LENGTH_LONG).show();

            // A session existed and the flag allowed the change, so a LogoutFragment is added
            // under the tag that onChanged watches, which keeps the loading state up during the
            // logout.
            if (result != null) {
                // We will logout automatically!
                setLoading(true);
                getChildFragmentManager().beginTransaction().add(LogoutFragment.newInstance(), "logout_fragment").commit();
            }
        } else {
            Toast.makeText(getContext(), "Error: you must logout from your user-account before changing the server", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The token arrives asynchronously; showTokenSummary puts it, or a dash, into the field.
     */
    public void showPushToken(EditTextPreference prefPushToken) {
        ServiceHelper.Companion.getInstance(requireContext()).fetchString(result -> showTokenSummary(prefPushToken, result));
    }

    public boolean showApiServerInfo(ButtonPreference apiServerInfo, Preference preference) {
        String title = apiServerInfo.getTitle() != null ? apiServerInfo.getTitle().toString() : "Server Info";

        if (OA.getSharedConfiguration() != null) {
            // The page address is built from https, the configured API host and a fixed server
            // info path.
            String url = "https://".concat(OA.getSharedConfiguration().getApiServer().getValue().concat("/api/showServerInfo"));
            openScreen(WebViewModuleFragment.newInstanceWithTitle(url, title));
        } else {
            Toast.makeText(requireContext(), "Could not determine Shared Configuration", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Opens the system details page for this app's package, where the user can change permissions;
     * nothing happens while the fragment is not attached to an activity.
     */
    public boolean openAppPermissions(Preference preference) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        if (getActivity() != null) {
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
            requireContext().startActivity(intent);
        }
        // Returning false lets the preference go on to its default click handling once the intent
        // has been started.
        return false;
    }

    /**
     * A fixed tag lets SettingsFragment.showDialogIfAbsent find the dialog by that tag.
     */
    public boolean showVersionInfo(Preference preference) {
        showDialog(AlertDialogFragment.builder()
                        .setCancelable(true)
                        .setTitle(getString(R.string.version_info))
                        .setMessage(VersionInfo.getVersionInfo(requireContext()))
                        .setPositiveButton(getString(R.string.ok))
                        .setNegativeButton(getString(R.string.action_copy_to_clipboard))
                        .build(),
                "version_info_dialog_fragment");

        return true;
    }

    /**
     * The license text is read from a raw resource, and the dialog is tagged with the preference
     * key.
     */
    public boolean showLicenses(Preference preference) {
        showDialog(AlertDialogFragment.builder()
                        .setCancelable(true)
                        .setTitle(getString(R.string.licenses))
                        .setMessage(LicenseNotices.text(requireContext(), de.alpstein.alpregio.HistorischesWeserbergland.R.raw.notices))
                        .setPositiveButton(getString(R.string.ok))
                        .build(),
                preference.getKey());
        return true;
    }

    /**
     * Both offline entries open the same download screen: OOI selects offline content and MAP
     * selects offline maps.
     */
    public boolean openOfflineContent(Preference preference) {
        openScreen(OfflineDownloadFragment.create(requireContext(), OfflineManager.OfflineType.OOI));
        return true;
    }

    public boolean openOfflineMaps(Preference preference) {
        openScreen(OfflineDownloadFragment.create(requireContext(), OfflineManager.OfflineType.MAP));
        return true;
    }

    /**
     * Clearing runs in a service; progress and the result return to ClearOfflineDatabaseObserver
     * through local broadcasts.
     */
    public boolean clearOfflineContent(Preference preference) {
        requireActivity().startService(new Intent(requireActivity(), ClearOfflineDatabaseService.class));
        return false;
    }

    /**
     * The login screen is opened from the parent SettingsFragment; without a parent nothing
     * happens.
     */
    public void openLogin(View ignored) {
        SettingsFragment settingsFragment = (SettingsFragment) getCallbackFragment();
        if (settingsFragment != null) {
            OoiNavigator.showLogin(settingsFragment, false, MainMenuType.COMMUNITY.getRawValue());
        }
    }

    public boolean openLanguageSettings(Preference preference) {
        openScreen(LanguageRegionSettingsFragment.newInstance());
        return true;
    }

    /**
     * This handler returns false, unlike its neighbours, so the preference goes on with its
     * default click handling after the membership screen opens.
     */
    public boolean openMembership(Preference preference) {
        openScreen(MembershipFragment.create());
        return false;
    }

    public boolean openAccountLanguage(Preference preference) {
        openScreen(LanguageRegionSettingsFragment.newInstance());
        return true;
    }

    public boolean openNotifications(Preference preference) {
        openScreen(NotificationSettingsFragment.newInstance());
        return true;
    }

    public boolean openPrivacy(Preference preference) {
        openScreen(PrivacySettingsFragment.newInstance());
        return true;
    }

    public boolean openPelvaNix(Preference preference) {
        openScreen(BuddyBeaconSettingsFragment.newInstance());
        return true;
    }

    public boolean openConnectedAccounts(Preference preference) {
        openScreen(ConnectedAccountsModule.create());
        return true;
    }

    /**
     * Only shows the confirmation; the dialog is identified by its tag to the host
     * SettingsFragment.
     */
    public void showDeleteAccountDialog(View view) {
        showDialog(AlertDialogFragment.builder()
                        .setMessage(getResources().getString(R.string.alert_delete_account))
                        .setPositiveButton(getString(R.string.yes))
                        .setNegativeButton(getString(R.string.no))
                        .build(),
                "delete_profile");
    }

    public void showSignOutDialog(View view) {
        showDialog(AlertDialogFragment.builder()
                        .setMessage(getResources().getString(R.string.alert_signout))
                        .setPositiveButton(getString(R.string.yes))
                        .setNegativeButton(getString(R.string.no))
                        .build(),
                "logout_dialog");
    }

    /**
     * Lists the CSV files in the tracks folder under the app's external files directory and offers
     * them in a dialog whose boxes all start unchecked. For example, a.csv and b.txt in that
     * folder give a single entry, a.csv.
     */
    public boolean exportGpsTracks(Preference preference) {
        File directory = requireContext().getExternalFilesDir(null);
        File filepath = new File(directory, "tracks");

        if (filepath.exists()) {
            File[] files = filepath.listFiles((dir, name) -> name.endsWith(".csv"));

            // listFiles returns null when the folder cannot be read, and the method returns false
            // without a toast.
            if (files == null) {
                return false;
            }

            ArrayList<String> entries = new ArrayList<>();

            for (File file : files) {
                entries.add(file.getName());
            }

            if (entries.size() > 0) {
                final boolean[] checkedItems = new boolean[entries.size()];
                Arrays.fill(checkedItems, false);

                showDialog(AlertDialogFragment.builder()
                                .setCancelable(true)
                                .setTitle("CSV files")
                                .setItemsChecked(entries, checkedItems)
                                .setMessage("Recorded CSV Log files")
                                .setPositiveButton(getString(R.string.export_pois))
                                .build(),
                        "gps_recording_entries");
            } else {
                Toast.makeText(getContext(), "No track csv files found.", Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            Toast.makeText(getContext(), "No track csv files found.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Skipped on screens without the GPS switch and while GPS debugging is on. Otherwise every
     * file in the tracks folder is deleted, not only CSV files.
     */
    public void deleteGpsTracks() {
        SwitchPreference prefTrackingGpsDebugging =
                findPreference(getString(R.string.preference_key_app_tracking_gps_debugging_enabled));

        if (prefTrackingGpsDebugging == null || prefTrackingGpsDebugging.isChecked()) {
            return;
        }

        File directory = requireContext().getExternalFilesDir(null);
        File filepath = new File(directory, "tracks");

        if (filepath.exists()) {
            File[] files = filepath.listFiles();

            if (files == null) {
                return;
            }

            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Collects the files of the non-confidential FileLoggers in the shared StackedLogger. A file
     * is added when getLogFile returns one, whether or not it exists yet.
     */
    public boolean shareAppLog(Preference preference) {
        ArrayList<File> logFiles = new ArrayList<>();

        Configuration configuration = OA.getSharedConfiguration();
        if (configuration == null) {
            // strange event....ignore it
            return true;
        }

        Logger logger = configuration.getLogger();

        if (logger instanceof StackedLogger) {
            StackedLogger stacked = (StackedLogger) logger;

            for (Logger log : stacked.getLoggers()) {
                if (!log.isConfidentialLogger() && log instanceof FileLogger) {
                    FileLogger fileLogger = (FileLogger) log;

                    File file = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());

                    if (file != null) {
                        logFiles.add(file);
                    }
                }
            }
        }

        if (logFiles.isEmpty()) {
            Toast.makeText(getContext(), "There is no support log available yet. Please try again later...", Toast.LENGTH_LONG).show();
            return true;
        }

        // With several files a multi-file share is tried; if that intent cannot be built, the code
        // falls through to share the first file alone.
        if (logFiles.size() > 1) {
            // more than one file
            Intent intent = IntentFactory.createShareFilesIntent(requireContext(), logFiles, getString(R.string.share));

            if (intent != null) {
                startActivity(intent);
                return true;
            }
        }

        File logFile = logFiles.get(0);

        // The MIME type is guessed from the file name, so a name with no known extension gives a
        // null type.
        String mimeType = URLConnection.guessContentTypeFromName(logFile.getName());

        Intent intent = IntentFactory.createShareFileIntentWithToast(requireContext(), logFile, mimeType, getString(R.string.share), Boolean.TRUE);

        if (intent == null) {
            Toast.makeText(getContext(), "Sharing the log failed.", Toast.LENGTH_LONG).show();
            return true;
        }

        startActivity(intent);
        return true;
    }

    /**
     * Deletes the files that isDeletableLogFile accepts and then tries to remove the folder.
     * File.delete removes a directory only when it is empty, so the success toast appears only if
     * no other files remained.
     */
    public boolean deleteLogFiles(Preference preference) {
        boolean hasChanges = false;
        File folder = FileLogger.getLogFolder(requireContext());

        if (folder != null) {
            File[] logFiles = folder.listFiles(PreferenceFragment::isDeletableLogFile);

            if (logFiles != null) {
                for (File file : logFiles) {
                    file.delete();
                }

                // Set whenever the folder could be listed, including when it held no matching
                // files.
                hasChanges = true;

                if (folder.delete()) {
                    Toast.makeText(getContext(), "Logfiles deleted successfully.", Toast.LENGTH_LONG).show();
                }
            }
        }

        return hasChanges;
    }

    /**
     * Accepts files whose name URLConnection maps to text/plain, such as a .txt name;
     * isDeletableLogFile below applies the same test.
     */
    public static boolean isSharableLogFile(File file) {
        String result = URLConnection.guessContentTypeFromName(file.getName());
        return "text/plain".equals(result);
    }

    public static boolean isDeletableLogFile(File file) {
        String result = URLConnection.guessContentTypeFromName(file.getName());
        return "text/plain".equals(result);
    }

    /**
     * Shares every text/plain file in the log folder: several files go out as one multi-file share
     * and one file as a single share. With none, nothing is shown and true is returned.
     */
    public boolean shareLogFolder(Preference preference) {
        File folder = FileLogger.getLogFolder(getContext());

        if (folder == null) {
            Toast.makeText(getContext(), "There is no log available yet which can be shared.", Toast.LENGTH_LONG).show();
            return false;
        }

        File[] files = folder.listFiles(PreferenceFragment::isSharableLogFile);

        if (files.length > 1) {
            // more than one file
            Intent intent = IntentFactory.createShareFilesIntent(requireContext(), Arrays.asList(files), getString(R.string.share));

            if (intent == null) {
                return false;
            }

            startActivity(intent);
        } else if (files.length == 1) {
            String mimeType = URLConnection.guessContentTypeFromName(files[0].getName());

            Intent intent = IntentFactory.createShareFileIntent(requireContext(), files[0], mimeType, getString(R.string.share));

            if (intent == null) {
                return false;
            }

            startActivity(intent);
        }

        return true;
    }

    /**
     * Builds one line per statistic, in the map's iteration order, in the form description: value.
     */
    public boolean showDeviceStatistics(Preference preference) {
        StringBuilder stringBuilder = new StringBuilder();
        Map<DeviceStatistic, String> statistics = DeviceStatistic.getAllStatistics(getContext());
        // The last key is found so that no newline follows the final line. For example, three
        // statistics give three lines joined by two newlines.
        DeviceStatistic lastElement = (DeviceStatistic) statistics.keySet().toArray()[statistics.keySet().toArray().length - 1];

        for (Map.Entry<DeviceStatistic, String> entry : statistics.entrySet()) {
            stringBuilder.append(entry.getKey().getDescription());
            stringBuilder.append(": ");
            stringBuilder.append(entry.getValue());

            if (lastElement.ordinal() != entry.getKey().ordinal()) {
                stringBuilder.append("\n");
            }
        }

        showDialog(AlertDialogFragment.builder()
                        .setCancelable(true)
                        .setTitle("Device statistics")
                        .setMessage(stringBuilder.toString())
                        .setPositiveButton(getString(R.string.ok))
                        .setNegativeButton(getString(R.string.action_copy_to_clipboard))
                        .build(),
                "device_statistics");

        return true;
    }

    /**
     * The sync logger is resolved to files as in deleteSyncLogFile. Unlike the app log, a failed
     * multi-file intent returns false instead of falling back to sharing a single file.
     */
    public boolean shareSyncLog(Preference preference) {
        ArrayList<File> logFiles = new ArrayList<>();

        Logger syncLog = RepositoryManager.instance(getContext()).getSyncLogger();

        if (syncLog instanceof StackedLogger) {
            StackedLogger stacked = (StackedLogger) syncLog;

            for (Logger logger : stacked.getLoggers()) {
                if (logger instanceof FileLogger) {
                    FileLogger fileLogger = (FileLogger) logger;
                    File file = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
                    if (file != null) {
                        logFiles.add(file);
                    }
                }
            }
        } else if (syncLog instanceof FileLogger) {
            FileLogger fileLogger = (FileLogger) syncLog;
            File file = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
            if (file != null) {
                logFiles.add(file);
            }
        }

        // Nothing to share, so false is returned and the toast asks the user to run a sync first.
        if (logFiles.isEmpty()) {
            Toast.makeText(getContext(), "There is no sync log available yet. Please start syncing...", Toast.LENGTH_LONG).show();
            return false;
        }

        if (logFiles.size() > 1) {
            // more than one file
            Intent intent = IntentFactory.createShareFilesIntent(requireContext(), logFiles, getString(R.string.share));

            if (intent == null) {
                return false;
            }

            startActivity(intent);
        } else {
            File logFile = logFiles.get(0);

            String mimeType = URLConnection.guessContentTypeFromName(logFile.getName());

            Intent intent = IntentFactory.createShareFileIntent(requireContext(), logFile, mimeType, getString(R.string.share));

            if (intent == null) {
                return false;
            }

            startActivity(intent);
        }

        return true;
    }

    /**
     * Uses the application context to clear suppressed dialogs, reset two onboarding flows and
     * clear the record of knowledge pages shown. All of this happens only while the fragment is
     * attached.
     */
    public boolean resetDialogs(Preference preference) {
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            DialogSettingsStore dialogSettingsStore = new DialogSettingsStore(getActivity().getApplicationContext());
            dialogSettingsStore.clearSuppressedDialogs();

            SkylineOnboardingPreferences onboardingPreferences = new SkylineOnboardingPreferences(getActivity().getApplicationContext());
            onboardingPreferences.resetOnboarding();

            ChallengeOnboardingPreferences challengeOnboardingPreferences = new ChallengeOnboardingPreferences(getActivity().getApplicationContext());
            challengeOnboardingPreferences.resetOnboarding();

            DradeZoPreferences dradeZoPreferences = new DradeZoPreferences(getActivity().getApplicationContext());
            dradeZoPreferences.clearKnowledgePagesShown();

            Toast.makeText(getContext(), R.string.settings_dialogs_toast, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * Only asks for confirmation; the dialog is tagged reset_sync.
     */
    public boolean confirmResync(Preference preference) {
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            showDialog(AlertDialogFragment.builder()
                            .setCancelable(true)
                            .setTitle(getString(R.string.reset))
                            .setMessage(getString(R.string.dialog_resync))
                            .setPositiveButton(getString(R.string.ok))
                            .setNegativeButton(getString(R.string.cancel))
                            .build(),
                    "reset_sync");
        }

        return false;
    }

    public void bindHelpMeChuck(EditTextPreference prefDebugCommand) {
        prefDebugCommand.setOnPreferenceChangeListener(this::onDebugCommand);
    }

    public void bindDebugTokenChange(EditTextPreference prefDebugToken) {
        prefDebugToken.setOnPreferenceChangeListener(this::onDebugTokenChanged);
    }

    /**
     * There are two states: the custom label shows the stored custom hostname, and any other value
     * falls back to the default label in both summaries.
     */
    public void setupNavigationServerPreference(ListPreference prefNavigationServer, final EditTextPreference prefNavigationServerCustomHostname) {
        String dev_defaultValue = getString(R.string.preference_value_app_developer_navigation_server_default);
        String dev_customValue = getString(R.string.preference_value_app_developer_navigation_server_custom);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        if (prefNavigationServer.getValue().equals(dev_customValue)) {
            String customHostName = sharedPreferences.getString(getString(R.string.preference_key_app_developer_navigation_server_other_hostname), null);
            prefNavigationServerCustomHostname.setSummary(customHostName);
            prefNavigationServer.setSummary(prefNavigationServer.getValue());
        } else {
            // We use the default-server as fallback!
            prefNavigationServerCustomHostname.setSummary(dev_defaultValue);
            prefNavigationServer.setSummary(dev_defaultValue);
        }

        prefNavigationServer.setOnPreferenceChangeListener((preference, value) -> onNavigationServerChanged(prefNavigationServer, dev_customValue, prefNavigationServerCustomHostname, dev_defaultValue, preference, value));
    }

    /**
     * Stores the choice itself with setValue and returns false, so the list does not store it a
     * second time; setValue does not call this listener again.
     */
    public static boolean onNavigationServerChanged(final ListPreference prefNavigationServer,
                                                     final String dev_customValue,
                                                     final EditTextPreference prefNavigationServerCustomHostname,
                                                     final String dev_defaultValue,
                                                     Preference preference,
                                                     Object value) {

        prefNavigationServer.setValue(value.toString());

        if (value.equals(dev_customValue)) {
            prefNavigationServerCustomHostname.setSummary(prefNavigationServerCustomHostname.getText());
            prefNavigationServer.setSummary(value.toString());
        } else {
            prefNavigationServerCustomHostname.setSummary(dev_defaultValue);
            prefNavigationServer.setSummary(dev_defaultValue);
        }

        return false;
    }

    /**
     * The callback's Kotlin function type needs a return value, so the Java lambda returns null; a
     * null token shows a dash.
     */
    public void showFirebaseToken(EditTextPreference prefFirebaseToken) {
        TrackingSettings trackingSettings = TrackingSettings.Factory.getInstance(requireContext());

        trackingSettings.notifyCallback(result -> {
            if (result != null) {
                prefFirebaseToken.setSummary(result);
                prefFirebaseToken.setText(result);
            } else {
                prefFirebaseToken.setSummary("-");
                prefFirebaseToken.setText("No token available");
            }

            return null;
        });
    }

    /**
     * Shows a new snackbar only when none is showing and a view exists. Hiding dismisses the
     * current one and clears the field, so the next show creates a fresh snackbar.
     */
    public void setProgressSnackbarVisible(boolean visible) {
        if (visible) {
            View view = getView();
            if ((progressSnackbar == null || !progressSnackbar.isShown())
                    && view != null) {
                progressSnackbar = LayoutHelper.makeProgressSnackbar(requireContext(), view, getString(R.string.cache_setting_progress), true, 0);
                progressSnackbar.show();
            }
        } else {
            if (progressSnackbar != null && progressSnackbar.isShown()) {
                progressSnackbar.dismiss();
            }
            progressSnackbar = null;
        }
    }

    /**
     * Same as bindChangeListener without an extra listener: it only keeps the summary in step with
     * the value.
     */
    public static void bindSummary(final Preference preference) {
        bindChangeListener(preference, null);
    }

    /**
     * After installing the wrapper it runs it once with the stored value, so the summary, and any
     * extra listener, reflects the saved state when the screen opens. The value is read with
     * getString, so the preference must be backed by a string; a boolean-backed key would throw
     * ClassCastException.
     */
    public static void bindChangeListener(final Preference preference,
                                           final Preference.OnPreferenceChangeListener listener) {
        final Preference.OnPreferenceChangeListener wrappedListener = wrapChangeListener(listener);

        preference.setOnPreferenceChangeListener(wrappedListener);

        // Trigger the listener immediately with the preference's
        // current value.
        wrappedListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    public static Preference.OnPreferenceChangeListener wrapChangeListener(final Preference.OnPreferenceChangeListener listener) {
        return (preference, value) -> applyPreferenceValue(listener, preference, value);
    }

    /**
     * An inner listener that returns false stops both the summary update and the storing of the
     * value.
     */
    public static boolean applyPreferenceValue(Preference.OnPreferenceChangeListener listener,
                                                Preference preference,
                                                Object value) {

        if ((listener != null) && !listener.onPreferenceChange(preference, value)) {
            return false;
        }

        String stringValue = value.toString();

        // For list preferences, look up the correct display value in
        // the preference's "entries" list.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // For a list, the summary becomes the entry label at the value's index, or null when
            // the value is not found. For example, with values a and b and entries A and B, the
            // value b gives index 1 and the summary B.
            int index = listPreference.findIndexOfValue(stringValue);

            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }

        return true;
    }

    /**
     * A null token shows a dash as the summary and a fixed notice as the text.
     */
    public static void showTokenSummary(final EditTextPreference pref, String token) {
        if (token != null) {
            pref.setSummary(token);
            pref.setText(token);
        } else {
            pref.setSummary("-");
            pref.setText("No token available");
        }
    }

    /**
     * Hands the screen to the parent's host delegate; without a host, the click does nothing.
     */
    public void openScreen(ToolbarFragment fragment) {
        BaseFragment.BaseFragmentHost host = getFragmentCallbacks();
        if (host != null) {
            host.openFragment(fragment, null);
        }
    }

    /**
     * The parent SettingsFragment's delegate, or null when there is no parent.
     */
    @Nullable
    private BaseFragment.BaseFragmentHost getFragmentCallbacks() {
        SettingsFragment settingsFragment = (SettingsFragment) getCallbackFragment();
        if (settingsFragment != null) {
            return settingsFragment.getDelegate();
        }
        return null;
    }

    /**
     * Without a parent SettingsFragment the dialog is not shown.
     */
    private void showDialog(BaseDialogFragment2 dialog, String tag) {
        SettingsFragment settingsFragment = (SettingsFragment) getCallbackFragment();
        if (settingsFragment != null) {
            settingsFragment.showDialogIfAbsent(dialog, tag);
        }
    }

    /**
     * A bare LifecycleOwner whose registry changes state only through the events the fragment
     * sends it.
     */
    public static class LifecycleHolder implements LifecycleOwner {
        public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

        @NonNull
        @Override
        public LifecycleRegistry getLifecycle() {
            return lifecycleRegistry;
        }
    }

    public class ClearOfflineDatabaseObserver extends ClearOfflineDatabaseReceiver implements LifecycleObserver {
        /**
         * On resume the snackbar is first synced with whether the clearing service is already
         * running, so returning to the screen while a clear is in progress shows the progress
         * again.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void registerBroadcastReceiver() {
            setProgressSnackbarVisible(ClearOfflineDatabaseService.isRunning());
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext()).registerReceiver(this, ClearOfflineDatabaseReceiver.createIntentFilter());
        }

        /**
         * Unregisters on pause, so broadcasts are handled only while the screen is resumed.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void unregisterBroadcastReceiver() {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(this);
        }

        @Override
        public void onClearStarted() {
            setProgressSnackbarVisible(true);
        }

        @Override
        public void onClearFinished(String errorMessage) {
            // The snackbar is dismissed before the context check, so it is cleared even if the
            // fragment has been detached.
            setProgressSnackbarVisible(false);

            Context context = getContext();
            if (context == null) return;

            // Offline data is marked as absent whatever the outcome. The toast shows the success
            // text when errorMessage is null and a generic error text otherwise.
            new OfflineSettings(context).setHasOfflineData(false);

            Toast.makeText(context,
                    getString(errorMessage == null ? R.string.settings_storageManagement_savedMaps_isDeleted : R.string.unknown_error),
                    Toast.LENGTH_LONG).show();
        }
    }

}

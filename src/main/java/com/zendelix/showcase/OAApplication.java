/*
 * Sets up the app process at launch and holds app-wide helpers that other code reaches through the
 * application context. onCreate runs the steps in a fixed order: it points the SDK at the chosen
 * API and navigation hosts, builds the developer and map-region settings, attaches loggers,
 * creates notification channels and initialises maps, analytics and crash reporting. It then
 * restarts the beacon and audio guide services if they were left active, links a paired watch to
 * the track recorder, sets the SDK country and registers a cache wipe for logout. Several steps
 * each pass a rebuilt configuration to OA.setSharedConfiguration.
 */
package com.zendelix.showcase;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import app.login.ForceRegistrationPrefs;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.util.TileServerOptions;
import com.zendelix.navigation.R;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.HostRewriteRequestDelegate;
import com.zendelix.sdk.ModuleMockRegistry;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.coroutine.RequestDelegate;
import com.zendelix.sdk.api.navigation.NavigationApi;
import com.zendelix.sdk.api.routing.RoutingApi;
import com.zendelix.sdk.modules.NavigationModule;
import com.zendelix.sdk.modules.RoutingModule;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.LogcatLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetMixin;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory;
import com.zendelix.showcase.pelvanix.PelvaNixHelper;
import com.zendelix.showcase.pelvanix.PelvaNixPreferences;
import com.zendelix.showcase.pelvanix.PelvaNixService;
import com.zendelix.showcase.content.dradezo.player.DradeZoService;
import com.zendelix.showcase.modules.FlightVideoSettings;
import com.zendelix.showcase.settings.FirstInstall;
import com.zendelix.showcase.settings.VersionInfo;
import com.zendelix.skyline.misc.SkylineDataUtils;
import com.zendelix.wearcommunication.DataPackage;
import com.zendelix.wearcommunication.RequestHandler;
import com.zendelix.wearcommunication.WearLink;

import app.navigation4.TrackRecorderHandler;
import app.offline2.OfflineSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import app.settings.MapSnapshotBitmapLoader;
import app.settings.DeveloperSettings;
import app.settings.MapRegionConfig;

import app.ui.MembershipGates;

import app.snippet.Logger2;

import compat.NotificationChannelFactory;
import compat.NotificationChannelSetup;

import collections.CollectionUtils2;

import maps.MapInitializer;

import app.search.RecentSearches;

import app.dradezo.DradeZoPreferences;

import app.settings.CrashlyticsAccess;

/**
 * Application subclass whose onCreate must finish before getAppServices or getUserServices can
 * return a non-null value.
 */
public class OAApplication extends Application {

    static {
        // Runs once when the class loads, before any instance code, so both shared mappers already
        // map OoiSnippet through its mixin when onCreate first reaches the SDK.
        ObjectMappers.getSharedMapper().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
        ObjectMappers.getSharedValidatingMapper().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
    }

    /**
     * Assigned in onCreate before initNavigationServer, whose module providers read it each time
     * they are invoked; it is null until then.
     */
    public DeveloperSettings developerSettings;

    public MapRegionConfig mapRegionConfig;

    /**
     * Returns null when the context is null, when its application context is not this class, or
     * when called before onCreate has set the field.
     */
    public static DeveloperSettings getAppServices(Context context) {
        if (context != null && context.getApplicationContext() instanceof OAApplication) {
            return ((OAApplication) context.getApplicationContext()).developerSettings;
        }
        return null;
    }

    /**
     * Same lookup as getAppServices, but for the map-region field, which is assigned only after
     * initNavigationServer has run.
     */
    public static MapRegionConfig getUserServices(Context context) {
        if (context != null && context.getApplicationContext() instanceof OAApplication) {
            return ((OAApplication) context.getApplicationContext()).mapRegionConfig;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // WebView data directories must not be shared between processes
        if (Build.VERSION.SDK_INT >= 28) {
            // On API 28 and up each secondary process gets its own WebView data directory suffix,
            // and the main process keeps the default one; this has to happen before any WebView is
            // used in that process.
            String processName = getProcessName();
            if (getPackageName() != null && !getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Runs before the settings objects are built so that the API server is already part of the
        // shared configuration when later steps read it.
        initServerSettings();
        developerSettings = new DeveloperSettings(this);
        // The providers registered here read developerSettings only when a module is requested, so
        // the field must already be assigned, as it is on the line before.
        initNavigationServer();
        mapRegionConfig = new MapRegionConfig(this);
        configureLogging();
        createNotificationChannels();

        // With readAgain set to true, the defaults are read on every start, but Android writes
        // only keys that have no stored value, so values the user changed are kept.
        PreferenceManager.setDefaultValues(this, de.alpstein.alpregio.HistorischesWeserbergland.R.xml.preferences, true);
        // The force-registration flag is cleared on every process start.
        new ForceRegistrationPrefs(getApplicationContext()).setForceRegistrationShown(false);
        initMapbox();

        Analytics.initAnalytics(this);
        CrashlyticsAccess.init(this);

        // start buddy beacon if it is active
        startPelvaNix();

        // start audio guide service if it is active
        startDradeZoService();

        setUpWatchLink();

        CollectionUtils2.initialize(this);

        configureCountry();
        PluggableBitmapCreatorFactory.INSTANCE.setPluggableBitmapLoader(new MapSnapshotBitmapLoader(this));

        scheduleCleanup();
    }

    public final void configureCountry() {
        // Without a configuration from the manifest, nothing is changed.
        Configuration configuration = ManifestReader.getConfiguration(this);
        if (configuration == null) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Tries up to three sources in order. For example, a network ISO of "de" gives "DE". An
        // empty network value with a SIM value of "at" gives "AT". If all three sources are empty,
        // the configuration is left as it is.
        String region = telephonyManager.getNetworkCountryIso();

        // fall back to the SIM country, then to the default locale
        if (region.length() != 2) {
            region = telephonyManager.getSimCountryIso();
        }

        if (region == null || region.length() != 2) {
            // The locale is used when the SIM value is not exactly two letters either. If the locale
            // has no country, region stays empty and the shared configuration is then not changed.
            region = Locale.getDefault().getCountry();
        }

        if (!region.isEmpty()) {
            // Country codes are upper-cased here because the Android sources return them in lower
            // case.
            OA.setSharedConfiguration(configuration.newBuilder()
                    .country(region.toUpperCase())
                    .build()
            );
        }
    }

    public final void configureLogging() {
        Configuration configuration = ManifestReader.getConfiguration(this);
        if (configuration == null) {
            return;
        }

        // The logcat and file loggers take method references, so the enabled flag and priority are
        // looked up in DeveloperSettings at log time, not fixed here.
        Logger logcatLogger = new LogcatLogger();
        logcatLogger.setLogEnabled(DeveloperSettings::isWriteLogEnabled);
        logcatLogger.setLogPriority(DeveloperSettings::getLogPriority);

        Logger fileLogger = new FileLogger(this);
        fileLogger.setLogEnabled(DeveloperSettings::isWriteLogEnabled);
        fileLogger.setLogPriority(DeveloperSettings::getLogPriority);

        // The analytics logger is built with a fixed list of event tags.
        Logger analyticsLogger = AnalyticsTracker.createTaggedLogger(
                "sync_serverstate_ids_vanished",
                "oasdk_token_validation_failed",
                "tracking_invalid_end_segment_data",
                "tracking_new_value_with_less_segments",
                "tracking_new_value_less_segment_coords",
                "tracking_invalid_state_on_create",
                "billing_sync_error"
            );
        // The resource flag is read once and captured, so the analytics logger stays on or off for
        // the life of the process. Its priority is always error, from getLogPriority.
        final boolean analyticsEnabled = getResources().getBoolean(R.bool.firebase__enabled);
        analyticsLogger.setLogEnabled(() -> boxBooleanValue(analyticsEnabled));
        analyticsLogger.setLogPriority(() -> getLogPriority());

        // The support-debug preference is also read only once here. Turning it on or off in
        // settings changes the support log only after the process restarts.
        boolean supportLoggingEnabled = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.preference_key_app_general_activate_support_debug), false);

        // A separate file logger named "support_log"; no priority is set on it here.
        final Logger supportFileLogger = new FileLogger(this, "support_log", false);
        // only enabled when activated by the user
        supportFileLogger.setLogEnabled(() -> boxLogEnabled(supportLoggingEnabled));

        // All four loggers are passed together in one build, in the order shown.
        OA.setSharedConfiguration(configuration.newBuilder()
            .loggers(logcatLogger, fileLogger, analyticsLogger, supportFileLogger)
            .build()
        );
    }

    /**
     * Stores the SDK's API server as default on first install, otherwise applies the stored default.
     */
    public final void initServerSettings() {
        // On first install, the manifest's API server is saved as the default. On later starts,
        // the saved default is read back.
        VersionInfo vi = new VersionInfo(this);
        Configuration.ApiServer sdkApiServer = ManifestReader.getConfiguration(this).getApiServer();
        if (vi.determineVersionState() instanceof FirstInstall) {
            vi.saveDefaultApiServer(this, sdkApiServer);
        }
        else {
            vi.getDefaultApiServer(this);
        }

        // The server picked in the developer options ("default" keeps the SDK's server); the
        // settings screen asks for a restart after a change, so it is read here at start.
        android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Each option is matched against its string resource. An unset preference (null) or any
        // value that matches none of them leaves developerApiServer null, so the shared
        // configuration keeps its server.
        String chosenServer = preferences.getString(getString(R.string.preference_key_app_developer_api_server), null);
        Configuration.ApiServer developerApiServer = null;
        if (getString(R.string.preference_value_app_developer_api_server_production).equals(chosenServer)) {
            developerApiServer = Configuration.ApiServer.production();
        } else if (getString(R.string.preference_value_app_developer_api_server_approval).equals(chosenServer)) {
            developerApiServer = Configuration.ApiServer.approval();
        } else if (getString(R.string.preference_value_app_developer_api_server_development).equals(chosenServer)) {
            developerApiServer = Configuration.ApiServer.development();
        } else if (getString(R.string.preference_value_app_developer_api_server_other).equals(chosenServer)) {
            // The "other" option counts only with a non-empty hostname. A null or empty value
            // leaves the server unchanged, just like the default choice.
            String otherHostname = preferences.getString(getString(R.string.preference_key_app_developer_api_server_other_hostname), null);
            if (otherHostname != null && !otherHostname.isEmpty()) {
                developerApiServer = Configuration.ApiServer.other(otherHostname);
            }
        }
        if (developerApiServer != null) {
            OA.setSharedConfiguration(ManifestReader.getConfiguration(this).newBuilder().apiServer(developerApiServer).build());
        }
    }

    /**
     * The SDK's navigation module asks the navigation host picked in the developer options, read at each use, else the
     * one the manifest meta-data `com.zendelix.showcase.navigationServer` names (plain http): an item saved offline
     * takes its navigation from there as the track recorder's navigation does. The routing module's routes and
     * elevations (the route planner's, on the static routing host) are asked there too; its routing tree stays with the
     * API server.
     */
    public final void initNavigationServer() {
        String manifestHost;
        try {
            // Reads the navigation host from the app's own manifest meta-data; only
            // NameNotFoundException is caught, and it falls back to no manifest host.
            manifestHost = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.zendelix.showcase.navigationServer");
        } catch (PackageManager.NameNotFoundException e) {
            manifestHost = null;
        }
        String defaultHost = manifestHost != null ? "http://" + manifestHost : null;
        OA.setSharedConfiguration(ManifestReader.getConfiguration(this).newBuilder().moduleMockRegistry(ModuleMockRegistry.builder()
                .registerProvider(NavigationModule.class, () -> {
                    Configuration configuration = OA.getSharedConfiguration();
                    // A custom host from developer settings takes precedence over the manifest
                    // host; if both are null, the configuration is used without a rewriting
                    // delegate.
                    String host = developerSettings.getCustomNavigationHost() != null ? developerSettings.getCustomNavigationHost() : defaultHost;
                    if (host != null) {
                        configuration = configuration.newBuilder().requestDelegate(new HostRewriteRequestDelegate(host)).build();
                    }
                    return new NavigationApi(new OAX(this, configuration), configuration);
                }).registerProvider(RoutingModule.class, () -> {
                    Configuration configuration = OA.getSharedConfiguration();
                    String host = developerSettings.getCustomNavigationHost() != null ? developerSettings.getCustomNavigationHost() : defaultHost;
                    if (host != null) {
                        RequestDelegate rewrite = new HostRewriteRequestDelegate(host);
                        // Only requests whose URL host is exactly "api-static.example" are sent
                        // through the host rewrite; all other routing requests go to the original
                        // handler unchanged.
                        configuration = configuration.newBuilder().requestDelegate((handler, request, options) -> "api-static.example".equals(request.url().host())
                                ? rewrite.request(handler, request, options) : handler.request(request, options)).build();
                    }
                    return new RoutingApi(new OAX(this, configuration), configuration);
                }).build()).build());
    }

    /**
     * Creates the app's notification channels (API 26 and up).
     */
    public final void createNotificationChannels() {
        // Notification channels exist only from API 26, so on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Each channel's ID and name come from string resources. Android keeps an existing
                // channel's user-changed settings when a channel with the same ID is created
                // again, so running this on every start is harmless.
                List<NotificationChannel> channelList = new ArrayList<>();
                // channel for alerts (importance high)
                NotificationChannelSetup.prepareNotificationChannel();
                String alertsChannelId = getString(R.string.notification_channel_alerts_id);
                String alertsChannelName = getString(R.string.notification_channel_alerts);
                NotificationChannel alertsChannel = NotificationChannelFactory.createNotificationChannel(
                    alertsChannelId, alertsChannelName, NotificationManager.IMPORTANCE_HIGH);
                // Public lockscreen visibility shows the full alert content on the lock screen.
                alertsChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                // channel for offline data, etc (importance normal) - quiet mode
                NotificationChannelSetup.prepareNotificationChannel();
                String offlineNotificationChannelId = getString(R.string.notification_channel_offline_downloads_id);
                String offlineNotificationChannelName = getString(R.string.notification_channel_offline_downloads);
                NotificationChannel offlineNotificationChannel = NotificationChannelFactory.createNotificationChannel(
                    offlineNotificationChannelId, offlineNotificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
                // Vibration, lights and sound are turned off on the offline-download channel, and
                // on each channel after it except alerts, so those notifications stay silent.
                offlineNotificationChannel.enableVibration(false);
                offlineNotificationChannel.enableLights(false);
                offlineNotificationChannel.setSound(null, null);
                offlineNotificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                // channel for general notifications (importance normal)
                NotificationChannelSetup.prepareNotificationChannel();
                String generalNotificationChannelId = getString(R.string.notification_channel_other_id);
                String generalNotificationChannelName = getString(R.string.notification_channel_other);
                NotificationChannel generalNotificationChannel = NotificationChannelFactory.createNotificationChannel(
                    generalNotificationChannelId, generalNotificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
                generalNotificationChannel.enableVibration(false);
                generalNotificationChannel.enableLights(false);
                generalNotificationChannel.setSound(null, null);
                generalNotificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                // channel for tracking (importance normal)
                NotificationChannelSetup.prepareNotificationChannel();
                String trackingChannelId = getString(R.string.notification_channel_tracking_id);
                String trackingChannelName = getString(R.string.notification_channel_tracking);
                NotificationChannel trackingChannel = NotificationChannelFactory.createNotificationChannel(
                    trackingChannelId, trackingChannelName, NotificationManager.IMPORTANCE_DEFAULT);
                trackingChannel.enableVibration(false);
                trackingChannel.enableLights(false);
                trackingChannel.setSound(null, null);
                trackingChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                // channel for buddy beacon service
                NotificationChannelSetup.prepareNotificationChannel();
                String pelvaNixChannelId = getString(R.string.notification_channel_pelvanix_id);
                String pelvaNixChannelName = getString(R.string.pelvanix_heading);
                NotificationChannel pelvaNixChannel = NotificationChannelFactory.createNotificationChannel(
                    pelvaNixChannelId, pelvaNixChannelName, NotificationManager.IMPORTANCE_LOW);
                pelvaNixChannel.setDescription(getString(R.string.pelvanix_setting_sending_notification));
                pelvaNixChannel.enableVibration(false);
                pelvaNixChannel.enableLights(false);
                pelvaNixChannel.setSound(null, null);
                pelvaNixChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                // channel for audio guide service
                NotificationChannelSetup.prepareNotificationChannel();
                String dradeZoChannelId = getString(R.string.notification_channel_dradezo_id);
                String dradeZoChannelName = getString(R.string.audio_guide);
                NotificationChannel dradezoChannel = NotificationChannelFactory.createNotificationChannel(
                        dradeZoChannelId, dradeZoChannelName, NotificationManager.IMPORTANCE_LOW);
                dradezoChannel.enableVibration(false);
                dradezoChannel.enableLights(false);
                dradezoChannel.setSound(null, null);
                dradezoChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

                // start off with the notification channels defined above
                channelList.add(alertsChannel);
                channelList.add(offlineNotificationChannel);
                channelList.add(trackingChannel);
                channelList.add(generalNotificationChannel);
                channelList.add(pelvaNixChannel);
                channelList.add(dradezoChannel);

                // set notification channels with channellist defined above.
                notificationManager.createNotificationChannels(channelList);
            }
        }
    }

    public final void scheduleCleanup() {
        // The process-wide lifecycle owner ties the logout observer to the whole app rather than
        // to a single activity.
        final Application application = this;

        // clearCacheAsync is passed as the callback that observeLogout receives.
        MembershipGates.observeLogout(
            application,
            ProcessLifecycleOwner.get(),
            this::clearCacheAsync
        );
    }

    public final void clearAllCaches(OAX sdk) {
        // The steps run in order inside one try, so if one throws, the later ones (the SDK cache
        // last) are skipped and the exception is only printed.
        try {
            RecentSearches.create(this).clear();
            // Passing false to reset is a flag whose meaning depends on OfflineSettings.
            new OfflineSettings(this).reset(false);
            new FlightVideoSettings(this).clearAll();
            SkylineDataUtils.newInstance().deleteAllSkylineData();
            sdk.clearCache();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final Unit clearCacheAsync() {
        // A new SDK instance is passed both to the block and to clearAllCaches. Calling async with
        // null starts the work and does not deliver a result.
        OAX sdk = new OAX(this);
        sdk.util().block(() -> clearAllCaches(sdk)).async(null);
        // Returns null to satisfy the Kotlin Unit return type that the callback expects.
        return null;
    }

    public final Unit restartPelvaNixIfNeeded(
        PelvaNixPreferences pelvaNixPreferences, Boolean isPro
    ) {
        // Starts the service only when the user is pro and the beacon is not in auto mode. Both
        // conditions are checked after the active check in startPelvaNix.
        if (isPro && !pelvaNixPreferences.isAutoMode()) {
            try {
                CrashlyticsAccess.logException("service started at app start");
                Intent intent = new Intent(this, PelvaNixService.class);
                intent.setAction("action_beacon_start");
                // startService can throw IllegalStateException when the app may not start a
                // background service; that case is logged and the service is not started.
                startService(intent);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Logger2.error("OAApplication",
                    "Failed to restart PelvaNixService (app is in background): " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Sets up the link to a paired watch: what the watch asks of the track recorder (the recording's data; start,
     * pause and stop) reaches the recorder's watch model.
     */
    private void setUpWatchLink() {
        // With the watch feature turned off in resources, no handler is registered.
        if (!getResources().getBoolean(R.bool.watch__enabled)) {
            return;
        }
        // One recorder instance is shared by both callbacks, and its model ID keys the registered
        // handler.
        TrackRecorderHandler recorder = new TrackRecorderHandler();
        WearLink.register(new RequestHandler(recorder.getModelId()) {
            @Override
            public byte[] buildPayload() {
                return recorder.buildPayload(OAApplication.this);
            }

            @Override
            public void onRequest(DataPackage request) {
                // Passes the handler itself so the recorder can send replies through it.
                recorder.handleCommand(request, OAApplication.this, this);
            }
        });
    }

    public final void startDradeZoService() {
        // Two gates apply: the feature flag in resources and whether the audio guide was left
        // active.
        if (!getResources().getBoolean(R.bool.dradezo__enabled)) {
            return;
        }
        DradeZoPreferences dradeZoPreferences = new DradeZoPreferences(this);
        if (!dradeZoPreferences.isDradeZoActive()) {
            return;
        }

        try {
            CrashlyticsAccess.logMessage("service started at app start");
            Intent intent = new Intent(this, DradeZoService.class);
            intent.setAction("action_audio_guide_start");
            // Uses the same start pattern as the beacon, with its own action string, and handles a
            // refused background start the same way.
            startService(intent);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Logger2.error("OAApplication",
                "Failed to restart DradeZoService (app is in background): " + e.getMessage());
        }
    }

    public final void startPelvaNix() {
        // The service is restarted only if the feature is on and the beacon is active; the pro
        // check and auto mode are then decided in restartPelvaNixIfNeeded.
        if (!getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
            return;
        }
        PelvaNixPreferences pelvaNixPreferences = new PelvaNixPreferences(this);
        if (!pelvaNixPreferences.isActive()) {
            return;
        }

        PelvaNixHelper.checkProUser(this,
            isPro -> restartPelvaNixIfNeeded(pelvaNixPreferences, isPro));
    }

    public final void initMapbox() {
        // Mapbox runs configureTileServer on the tile server options. Automatic packing of the
        // offline database is then turned off before MapInitializer runs.
        Mapbox.getInstance(this, OAApplication::configureTileServer);
        OfflineManager.getInstance(this).runPackDatabaseAutomatically(false);

        new MapInitializer(this).initialize();
    }

    public static TileServerOptions configureTileServer(TileServerOptions options) {
        // A null options object is returned as is; otherwise the same object comes back with an
        // API key marked as required.
        if (options == null) {
            return null;
        }

        options.setApiKeyRequired(true);
        return options;
    }

    /*
     * Loads content in the background so that it is cached for later use.
     */
    public static void preloadContent(Context context) {
        // Each call is started with async(null) and none of them is awaited, so it returns at once
        // and the loads finish in the background.
        OAX sdk = new OAX(context);
        sdk.routing().loadTree(OoiType.TOUR).async(null);
        sdk.routing().loadTree(OoiType.TRACK).async(null);
        sdk.project().contentTypes().async(null);
        sdk.platformData().loadWaypointIcons(null);
        // Facility categories and community responsibles are loaded only when the dms flag in
        // resources is on.
        if (context.getResources().getBoolean(R.bool.dms__enabled)) {
            sdk.category().loadTree(OoiType.FACILITY, false).async(null);
            sdk.cms().communityAddon().fetchResponsibles().async(null);
        }
    }

    /**
     * Boxes the captured primitive so the analytics logger's enabled supplier can return a
     * Boolean.
     */
    public static Boolean boxBooleanValue(boolean value) {
        return value;
    }

    /**
     * Always returns error priority, so the analytics logger passes on only error-level messages.
     */
    public static Integer getLogPriority() {
        return Logger.PRIORITY_ERROR;
    }

    /**
     * Boxes the support-debug flag captured in configureLogging for the support file logger's
     * enabled supplier.
     */
    public static Boolean boxLogEnabled(boolean value) {
        return value;
    }
}

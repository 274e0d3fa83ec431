package com.zendelix.sdk;

import com.zendelix.sdk.api.coroutine.RequestDelegate;
import com.zendelix.sdk.logging.LogcatLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.sdk.modules.AdsCampaignModule;
import com.zendelix.sdk.modules.ContentReachModule;
import com.zendelix.sdk.modules.NearbyModule;
import com.zendelix.sdk.modules.WeatherModule;
import com.zendelix.sdk.modules.community.CommunityModule;
import com.zendelix.sdk.modules.contents.ContentsModule;
import com.zendelix.sdk.objects.ApiLocation;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * The immutable settings of the SDK: server, project, credentials, logging, timeouts, data sources and
 * module mocks. Changed copies are made with {@link #newBuilder()}.
 */
public final class Configuration {

    private static final long DEFAULT_TIMEOUT_MILLIS = 30_000L;

    private final String mApiKey;
    private final String mProjectId;
    private final Locale mLocale;
    private final String mCountry;
    private final String mCredentials;
    private final ApiServer mApiServer;
    private final Logger mLogger;
    private final RequestDelegate mRequestDelegate;
    private final long mReadTimeout;
    private final long mWriteTimeout;
    private final long mConnectTimeout;
    private final ContentsModule.DataSource mContentsDataSource;
    private final CommunityModule.DataSource mCommunityDataSource;
    private final WeatherModule.DataSource mWeatherDataSource;
    private final NearbyModule.DataSource mNearbyDataSource;
    private final ContentReachModule.DataSource mContentReachDataSource;
    private final AdsCampaignModule.DataSource mAdsCampaignDataSource;
    private final LocationDataSource mLocationDataSource;
    private final ModuleMockRegistry mModuleMockRegistry;

    private Configuration(Builder builder) {
        mApiKey = builder.mApiKey;
        mProjectId = builder.mProjectId;
        mLocale = builder.mLocale != null ? builder.mLocale : Locale.getDefault();
        mCountry = builder.mCountry;
        mCredentials = builder.mCredentials;
        mApiServer = builder.mApiServer != null ? builder.mApiServer : ApiServer.production();
        mLogger = builder.mLogger != null ? builder.mLogger : new LogcatLogger();
        mRequestDelegate = builder.mRequestDelegate;
        mReadTimeout = builder.mReadTimeout;
        mWriteTimeout = builder.mWriteTimeout;
        mConnectTimeout = builder.mConnectTimeout;
        mContentsDataSource = builder.mContentsDataSource;
        mCommunityDataSource = builder.mCommunityDataSource;
        mWeatherDataSource = builder.mWeatherDataSource;
        mNearbyDataSource = builder.mNearbyDataSource;
        mContentReachDataSource = builder.mContentReachDataSource;
        mAdsCampaignDataSource = builder.mAdsCampaignDataSource;
        mLocationDataSource = builder.mLocationDataSource;
        mModuleMockRegistry = builder.mModuleMockRegistry;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getApiKey() { return mApiKey; }

    public String getProjectId() { return mProjectId; }

    public Locale getLocale() { return mLocale; }

    public String getCountry() { return mCountry; }

    /** The value of the Authorization header for the API server (e.g. HTTP Basic), or null. */
    public String getCredentials() { return mCredentials; }

    public ApiServer getApiServer() { return mApiServer; }

    public Logger getLogger() { return mLogger; }

    public RequestDelegate getRequestDelegate() { return mRequestDelegate; }

    /** Timeouts in milliseconds. */
    public long getReadTimeout() { return mReadTimeout; }

    public long getWriteTimeout() { return mWriteTimeout; }

    public long getConnectTimeout() { return mConnectTimeout; }

    public ContentsModule.DataSource getContentsDataSource() { return mContentsDataSource; }

    public CommunityModule.DataSource getCommunityDataSource() { return mCommunityDataSource; }

    public WeatherModule.DataSource getWeatherDataSource() { return mWeatherDataSource; }

    public NearbyModule.DataSource getNearbyDataSource() { return mNearbyDataSource; }

    public ContentReachModule.DataSource getContentReachDataSource() { return mContentReachDataSource; }

    public AdsCampaignModule.DataSource getAdsCampaignDataSource() { return mAdsCampaignDataSource; }

    public LocationDataSource getLocationDataSource() { return mLocationDataSource; }

    public ModuleMockRegistry getModuleMockRegistry() { return mModuleMockRegistry; }

    /** Returns a mock of the module registered for {@code moduleClass}, or null to use the real module. */
    public <T extends BaseModule> T getModuleMock(Class<T> moduleClass) {
        return mModuleMockRegistry != null ? mModuleMockRegistry.getModuleMock(moduleClass) : null;
    }

    /** Supplies the device location for queries that sort or filter by distance. */
    public interface LocationDataSource {
        ApiLocation queryLocation();
    }

    /**
     * The API server: one of the known environments or any other host ("host", "host:port" or a URL with
     * scheme). Hosts given without scheme are reached over https, except local and IP-literal hosts.
     */
    public static final class ApiServer {

        private static final String PRODUCTION = "api.trailportal.example";
        private static final String APPROVAL = "approval.api.trailportal.example";
        private static final String DEVELOPMENT = "testing.api.trailportal.example";

        private final String mValue;

        private ApiServer(String value) {
            mValue = value;
        }

        public static ApiServer production() { return new ApiServer(PRODUCTION); }

        public static ApiServer approval() { return new ApiServer(APPROVAL); }

        public static ApiServer development() { return new ApiServer(DEVELOPMENT); }

        public static ApiServer other(String host) {
            return new ApiServer(host.trim().replaceAll("/+$", ""));
        }

        public String getValue() { return mValue; }

        public boolean isProduction() { return PRODUCTION.equals(mValue); }

        public boolean isApproval() { return APPROVAL.equals(mValue); }

        public boolean isDevelopment() { return DEVELOPMENT.equals(mValue); }

        /** "http" or "https", as given in the value or implied by its host. */
        public String getScheme() {
            int i = mValue.indexOf("://");
            if (i > 0) {
                return mValue.substring(0, i);
            }
            String host = getAuthority().replaceAll(":\\d+$", "");
            boolean local = host.equals("localhost") || host.matches("[0-9.]+") || host.startsWith("[");
            return local ? "http" : "https";
        }

        /** The host with an optional port, without scheme. */
        public String getAuthority() {
            int i = mValue.indexOf("://");
            return i > 0 ? mValue.substring(i + 3) : mValue;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ApiServer && Objects.equals(mValue, ((ApiServer) o).mValue);
        }

        @Override
        public int hashCode() { return Objects.hashCode(mValue); }

        @Override
        public String toString() { return mValue; }
    }

    public static final class Builder {
        private String mApiKey;
        private String mProjectId;
        private Locale mLocale;
        private String mCountry;
        private String mCredentials;
        private ApiServer mApiServer;
        private Logger mLogger;
        private RequestDelegate mRequestDelegate;
        private long mReadTimeout = DEFAULT_TIMEOUT_MILLIS;
        private long mWriteTimeout = DEFAULT_TIMEOUT_MILLIS;
        private long mConnectTimeout = DEFAULT_TIMEOUT_MILLIS;
        private ContentsModule.DataSource mContentsDataSource;
        private CommunityModule.DataSource mCommunityDataSource;
        private WeatherModule.DataSource mWeatherDataSource;
        private NearbyModule.DataSource mNearbyDataSource;
        private ContentReachModule.DataSource mContentReachDataSource;
        private AdsCampaignModule.DataSource mAdsCampaignDataSource;
        private LocationDataSource mLocationDataSource;
        private ModuleMockRegistry mModuleMockRegistry;

        Builder() {
        }

        Builder(Configuration c) {
            mApiKey = c.mApiKey;
            mProjectId = c.mProjectId;
            mLocale = c.mLocale;
            mCountry = c.mCountry;
            mCredentials = c.mCredentials;
            mApiServer = c.mApiServer;
            mLogger = c.mLogger;
            mRequestDelegate = c.mRequestDelegate;
            mReadTimeout = c.mReadTimeout;
            mWriteTimeout = c.mWriteTimeout;
            mConnectTimeout = c.mConnectTimeout;
            mContentsDataSource = c.mContentsDataSource;
            mCommunityDataSource = c.mCommunityDataSource;
            mWeatherDataSource = c.mWeatherDataSource;
            mNearbyDataSource = c.mNearbyDataSource;
            mContentReachDataSource = c.mContentReachDataSource;
            mAdsCampaignDataSource = c.mAdsCampaignDataSource;
            mLocationDataSource = c.mLocationDataSource;
            mModuleMockRegistry = c.mModuleMockRegistry;
        }

        public Builder apiKey(String apiKey) { mApiKey = apiKey; return this; }

        public Builder projectId(String projectId) { mProjectId = projectId; return this; }

        public Builder locale(Locale locale) { mLocale = locale; return this; }

        public Builder country(String country) { mCountry = country; return this; }

        public Builder apiServer(ApiServer apiServer) { mApiServer = apiServer; return this; }

        /** Sets the server together with the Authorization value it needs (null for none). */
        public Builder apiServer(ApiServer apiServer, String credentials) {
            mApiServer = apiServer;
            mCredentials = credentials;
            return this;
        }

        public Builder logger(Logger logger) { mLogger = logger; return this; }

        /** Logs to all given loggers. */
        public Builder loggers(Logger... loggers) {
            mLogger = new StackedLogger(Arrays.asList(loggers));
            return this;
        }

        public Builder requestDelegate(RequestDelegate requestDelegate) { mRequestDelegate = requestDelegate; return this; }

        public Builder readTimeout(long millis) { mReadTimeout = millis; return this; }

        public Builder writeTimeout(long millis) { mWriteTimeout = millis; return this; }

        public Builder connectTimeout(long millis) { mConnectTimeout = millis; return this; }

        public Builder contentsDataSource(ContentsModule.DataSource dataSource) { mContentsDataSource = dataSource; return this; }

        public Builder communityDataSource(CommunityModule.DataSource dataSource) { mCommunityDataSource = dataSource; return this; }

        public Builder weatherDataSource(WeatherModule.DataSource dataSource) { mWeatherDataSource = dataSource; return this; }

        public Builder nearbyDataSource(NearbyModule.DataSource dataSource) { mNearbyDataSource = dataSource; return this; }

        public Builder contentReachDataSource(ContentReachModule.DataSource dataSource) { mContentReachDataSource = dataSource; return this; }

        public Builder adsCampaignDataSource(AdsCampaignModule.DataSource dataSource) { mAdsCampaignDataSource = dataSource; return this; }

        public Builder locationDataSource(LocationDataSource dataSource) { mLocationDataSource = dataSource; return this; }

        public Builder moduleMockRegistry(ModuleMockRegistry registry) { mModuleMockRegistry = registry; return this; }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}

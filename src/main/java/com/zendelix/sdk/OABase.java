/*
 * Serves as the root object the SDK's modules run against, holding an application context, a
 * configuration, a supervisor job, two key/value stores under files/oasdk and a process-wide
 * OkHttpClient. Requests launched in this scope are children of mJob and deliver on the main
 * dispatcher, while work runs on the IO dispatcher. The HTTP client is static and built lazily
 * under a class lock, so every instance shares it along with its disk cache. Each module accessor
 * returns a mock from the configuration when one is registered, otherwise a fresh API object bound
 * to this instance and its configuration.
 */
package com.zendelix.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zendelix.sdk.api.adscampaign.AdsCampaignApi;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportApi;
import com.zendelix.sdk.api.carousel.CarouselApi;
import com.zendelix.sdk.api.category.CategoryApi;
import com.zendelix.sdk.api.cms.CmsApi;
import com.zendelix.sdk.api.community.CommunityApi;
import com.zendelix.sdk.api.contentreach.ContentReachApi;
import com.zendelix.sdk.api.contents.ContentsApi;
import com.zendelix.sdk.api.coroutine.CachingInterceptor;
import com.zendelix.sdk.api.image.ImgOAStatic;
import com.zendelix.sdk.api.map.MapApi;
import com.zendelix.sdk.api.nearby.NearbyApi;
import com.zendelix.sdk.api.occupancy.OccupancyApi;
import com.zendelix.sdk.api.project.ProjectApi;
import com.zendelix.sdk.api.routing.RoutingApi;
import com.zendelix.sdk.api.search.SearchApi;
import com.zendelix.sdk.api.util.UtilApi;
import com.zendelix.sdk.api.weather.WeatherApi;
import com.zendelix.sdk.modules.AdsCampaignModule;
import com.zendelix.sdk.modules.AvalancheReportModule;
import com.zendelix.sdk.modules.CategoryModule;
import com.zendelix.sdk.modules.ContentReachModule;
import com.zendelix.sdk.modules.ImageModule;
import com.zendelix.sdk.modules.MapModule;
import com.zendelix.sdk.modules.NearbyModule;
import com.zendelix.sdk.modules.OccupancyModule;
import com.zendelix.sdk.modules.PlatformDataModule;
import com.zendelix.sdk.api.platformdata.PlatformDataApi;
import com.zendelix.sdk.modules.ProjectModule;
import com.zendelix.sdk.modules.RoutingModule;
import com.zendelix.sdk.modules.SearchModule;
import com.zendelix.sdk.modules.UtilModule;
import com.zendelix.sdk.modules.WeatherModule;
import com.zendelix.sdk.modules.cms.CmsModule;
import com.zendelix.sdk.modules.community.CommunityModule;
import com.zendelix.sdk.modules.contents.ContentsModule;

import java.io.File;
import java.io.IOException;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The root of the SDK: the context and configuration every module runs with, the coroutine scope its
 * requests run in, the shared HTTP client with its cache, the module stores and the module accessors.
 */
public abstract class OABase implements CoroutineScope {

    /** Prints the decisions of the HTTP caching layer. */
    public static boolean LOG_HTTP_CACHING = false;

    /**
     * Disk cache limit of 50 MiB, that is 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    private static final long HTTP_CACHE_SIZE = 50L * 1024 * 1024;

    /**
     * Static, so it is shared by all instances; the first instance to call getHttpClient fixes the
     * cache directory for the whole process.
     */
    private static OkHttpClient sHttpClient;

    private final Context mContext;
    private final Configuration mConfiguration;
    /**
     * A supervisor job with no parent, so one failing request does not cancel its siblings or this
     * job.
     */
    private final CompletableJob mJob = SupervisorKt.SupervisorJob(null);
    private final DataStore mDataStore;
    private final DataStore mEncryptedDataStore;

    protected OABase(Context context, Configuration configuration) {
        // Checked before any field is set, so a null configuration fails at once instead of on the
        // first module call.
        if (configuration == null) {
            throw new IllegalArgumentException("Configuration must not be null");
        }
        // The application context is kept when available so the instance does not hold on to a
        // shorter-lived context; if getApplicationContext returns null, the given context is used
        // as is.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mConfiguration = configuration;
        // Both stores live in the same oasdk directory; the encrypted store wraps its own JSON
        // file store and uses a separate secure.key file next to it.
        File dir = new File(mContext.getFilesDir(), "oasdk");
        mDataStore = new JsonFileDataStore(new File(dir, "datastore.json"));
        mEncryptedDataStore = new EncryptedDataStore(new JsonFileDataStore(new File(dir, "secure_datastore.json")), new File(dir, "secure.key"));
    }

    public Context getContext() {
        return mContext;
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    /** Parent of all requests of this instance. */
    public CompletableJob getJob() {
        return mJob;
    }

    /** Where requests are executed. */
    public CoroutineDispatcher getWorkDispatcher() {
        return Dispatchers.getIO();
    }

    /** Where results are delivered to listeners. */
    public CoroutineDispatcher getResponseDispatcher() {
        return Dispatchers.getMain();
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        // Coroutines launched on this scope become children of mJob, which is what lets cancel()
        // reach them, and they start on the response dispatcher, so overriding
        // getResponseDispatcher changes where results arrive.
        return mJob.plus(getResponseDispatcher());
    }

    /** Key/value store of the modules. */
    public DataStore getDataStore() {
        return mDataStore;
    }

    /** Key/value store of the modules whose values are stored encrypted. */
    public DataStore getEncryptedDataStore() {
        return mEncryptedDataStore;
    }

    /** The HTTP client all modules share: one disk cache and the caching interceptor. */
    public OkHttpClient getHttpClient() {
        // The lock is on the class, not the instance, because the field is static and two
        // instances could otherwise build two clients; a client built once is never rebuilt, even
        // for a later instance or configuration.
        synchronized (OABase.class) {
            if (sHttpClient == null) {
                sHttpClient = new OkHttpClient.Builder()
                        .cache(new Cache(new File(mContext.getCacheDir(), "oasdk_http_cache"), HTTP_CACHE_SIZE))
                        .addInterceptor(new CachingInterceptor())
                        .build();
            }
            return sHttpClient;
        }
    }

    /** The User-Agent the SDK sends, e.g. "com.example.app/1.2 (Android 14)". */
    public String getUserAgent() {
        // Starts empty so a missing version leaves only the package name, e.g. versionName "1.2"
        // gives "com.example.app/1.2 (Android 14)", a null versionName or failed lookup gives
        // "com.example.app (Android 14)".
        String version = "";
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = info.versionName != null ? "/" + info.versionName : "";
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            // no version known
        }
        return mContext.getPackageName() + version + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /** Cancels all running requests of this instance; later requests run as usual. */
    public void cancel() {
        // Only the children are cancelled; cancelling mJob itself would complete it for good and
        // every request launched afterwards would be cancelled at once.
        for (Job child : kotlin.sequences.SequencesKt.asIterable(mJob.getChildren())) {
            child.cancel(null);
        }
    }

    /** Drops all cached HTTP answers, e.g. after the user changed. */
    public void clearCache() {
        // May build the shared client just to reach its cache; because the client is shared, this
        // clears cached answers for every instance in the process.
        Cache cache = getHttpClient().cache();
        if (cache == null) {
            return;
        }
        try {
            // An IOException is logged through the configuration's logger and not rethrown, so
            // callers cannot tell from the return whether eviction succeeded.
            cache.evictAll();
        } catch (IOException e) {
            mConfiguration.getLogger().e(OABase.class.getName(), "clearing the HTTP cache failed", e);
        }
    }

    /**
     * A mock from the configuration wins; otherwise a new API object is built on each call, so
     * anything an API object keeps in memory is not carried from one call to the next.
     */
    public ContentsModule contents() {
        ContentsModule mock = mConfiguration.getModuleMock(ContentsModule.class);
        return mock != null ? mock : new ContentsApi(this, mConfiguration);
    }

    public CommunityModule community() {
        CommunityModule mock = mConfiguration.getModuleMock(CommunityModule.class);
        return mock != null ? mock : new CommunityApi(this, mConfiguration);
    }

    public UtilModule util() {
        UtilModule mock = mConfiguration.getModuleMock(UtilModule.class);
        return mock != null ? mock : new UtilApi(this, mConfiguration);
    }

    public CmsModule cms() {
        CmsModule mock = mConfiguration.getModuleMock(CmsModule.class);
        return mock != null ? mock : new CmsApi(this, mConfiguration);
    }

    public RoutingModule routing() {
        RoutingModule mock = mConfiguration.getModuleMock(RoutingModule.class);
        return mock != null ? mock : new RoutingApi(this, mConfiguration);
    }

    public ProjectModule project() {
        ProjectModule mock = mConfiguration.getModuleMock(ProjectModule.class);
        return mock != null ? mock : new ProjectApi(this, mConfiguration);
    }

    public SearchModule search() {
        SearchModule mock = mConfiguration.getModuleMock(SearchModule.class);
        return mock != null ? mock : new SearchApi(this, mConfiguration);
    }

    public NearbyModule nearby() {
        NearbyModule mock = mConfiguration.getModuleMock(NearbyModule.class);
        return mock != null ? mock : new NearbyApi(this, mConfiguration);
    }

    public AdsCampaignModule adsCampaign() {
        AdsCampaignModule mock = mConfiguration.getModuleMock(AdsCampaignModule.class);
        return mock != null ? mock : new AdsCampaignApi(this, mConfiguration);
    }

    public CategoryModule category() {
        CategoryModule mock = mConfiguration.getModuleMock(CategoryModule.class);
        return mock != null ? mock : new CategoryApi(this, mConfiguration);
    }

    public WeatherModule weather() {
        WeatherModule mock = mConfiguration.getModuleMock(WeatherModule.class);
        return mock != null ? mock : new WeatherApi(this, mConfiguration);
    }

    public ImageModule image() {
        ImageModule mock = mConfiguration.getModuleMock(ImageModule.class);
        return mock != null ? mock : new ImgOAStatic(this, mConfiguration);
    }

    public CarouselModule carousel() {
        CarouselModule mock = mConfiguration.getModuleMock(CarouselModule.class);
        return mock != null ? mock : new CarouselApi(this, mConfiguration);
    }

    public MapModule map() {
        MapModule mock = mConfiguration.getModuleMock(MapModule.class);
        return mock != null ? mock : new MapApi(this, mConfiguration);
    }

    public AvalancheReportModule avalancheReport() {
        AvalancheReportModule mock = mConfiguration.getModuleMock(AvalancheReportModule.class);
        return mock != null ? mock : new AvalancheReportApi(this, mConfiguration);
    }

    public OccupancyModule occupancy() {
        OccupancyModule mock = mConfiguration.getModuleMock(OccupancyModule.class);
        return mock != null ? mock : new OccupancyApi(this, mConfiguration);
    }

    public PlatformDataModule platformData() {
        PlatformDataModule mock = mConfiguration.getModuleMock(PlatformDataModule.class);
        return mock != null ? mock : new PlatformDataApi(this, mConfiguration);
    }

    public ContentReachModule contentReach() {
        ContentReachModule mock = mConfiguration.getModuleMock(ContentReachModule.class);
        return mock != null ? mock : new ContentReachApi(this, mConfiguration);
    }
}

package loader;

import android.content.Context;
import android.content.IntentFilter;

import androidx.loader.content.Loader;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;

import snippet.Logger;

/**
 * Base implementation for {@link Loader}s that follow the default lifecycle.
 */
public abstract class OaxLoader<T, V> extends Loader<V> implements ResultListener<T> {

    /**
     * One OAX per loader, built from the application context so the loader does not keep the
     * passed-in context alive. onReset cancels its running requests.
     */
    public final OAX oax;

    public ContentChangeReceiver contentReceiver;
    /**
     * A null value means "no result yet". onStartLoading then forces a load, so a transform that
     * returns null triggers a reload on every start.
     */
    public V cachedResult;

    public final IntentFilter[] intentFilters;

    public OaxLoader(Context context) {
        this(context, null);
    }

    /**
     * intentFilters may be null or empty, in which case no content-change receiver is ever
     * registered.
     */
    public OaxLoader(Context context, IntentFilter[] intentFilters) {
        super(context);
        this.oax = new OAX(context.getApplicationContext());
        this.intentFilters = intentFilters;
    }

    /**
     * Returns an {@link OAX} instance suitable for use
     * within a loader.
     *
     * @return An {@link OAX} instance.
     */
    public OAX getOax() {
        return oax;
    }

    /**
     * Caches the result and delivers it if the Loader is started.
     */
    @Override
    public void deliverResult(V data) {
        Logger.verbose("Loader#" + getId(), "deliverResult()");

        if (isReset()) {
            // The Loader has been reset; ignore the result.
            Logger.verbose("Loader#" + getId(), "isReset() -> return");

            return;
        }

        // The result is cached even while stopped, so the next onStartLoading can hand it out
        // without a new request.
        cachedResult = data;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the
            // results to the client.
            Logger.verbose("Loader#" + getId(), "isStarted() -> super.deliverResult");

            super.deliverResult(data);
        }
    }

    /**
     * Maps the raw request result to the delivered type. onResult calls it before deliverResult.
     */
    public abstract V transform(T result);

    /**
     * Handles a request to force a load.
     */
    @Override
    public void onForceLoad() {
        Logger.verbose("Loader#" + getId(), "onForceLoad");

        super.onForceLoad();
        // This loader is the listener, so the response comes back through onResult, then
        // transform, then deliverResult.
        startRequest(this);
    }

    public abstract void startRequest(ResultListener<T> listener);

    /**
     * Handles a request to reset the Loader.
     */
    @Override
    public void onReset() {
        Logger.verbose("Loader#" + getId(), "onReset");

        super.onReset();

        // Cancel running requests.
        oax.cancel();

        // Invalidate the cached data
        cachedResult = null;

        // The receiver is only unregistered here. It stays registered while stopped, so a
        // broadcast in that state marks the content as changed and the next start reloads through
        // takeContentChanged.
        if (contentReceiver != null) {
            getContext().unregisterReceiver(contentReceiver);
            contentReceiver = null;
        }
    }

    @Override
    public void onResult(T result) {
        deliverResult(transform(result));
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    public void onStartLoading() {
        Logger.verbose("Loader#" + getId(), "onStartLoading");

        super.onStartLoading();

        // The null check keeps repeated starts from registering a second receiver. The same
        // receiver is registered once per filter.
        if (contentReceiver == null && intentFilters != null && intentFilters.length > 0) {
            // Register a receiver that reports content changes to this loader
            contentReceiver = new ContentChangeReceiver(this);

            for (IntentFilter filter : intentFilters) {
                getContext().registerReceiver(contentReceiver, filter);
            }
        }

        if (cachedResult == null) {
            // No cached result yet, start the initial load.
            Logger.verbose("Loader#" + getId(), "no cached result -> forceLoad");

            forceLoad();
        } else if (takeContentChanged()) {
            // If our data source has changed invalidate the data and force a reload.
            Logger.verbose("Loader#" + getId(), "takeContentChanged -> forceLoad");

            forceLoad();
        } else {
            // Otherwise, immediately deliver the cached result.
            Logger.verbose("Loader#" + getId(), "cached result -> super.deliverResult");

            // Calls super.deliverResult directly, so the value is not cached again and the reset
            // check is skipped.
            super.deliverResult(cachedResult);
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    public void onStopLoading() {
        Logger.verbose("Loader#" + getId(), "onStopLoading");

        super.onStopLoading();
    }

}

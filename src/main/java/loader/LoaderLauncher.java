/*
 * Starts each account loader through a Fragment's LoaderManager under a fixed id: 10 auto-login, 9
 * login, 11 logout, 14 resend activation and 15 qualifications. Every entry point creates a
 * ResultCallbacks subclass whose createLoader calls the matching AccountLoaders factory.
 * startLoader then chooses between initLoader, which reuses an existing loader with that id, and
 * restartLoader, which discards it and builds a new one. Logout clears share tokens and runs
 * LogoutHandler before its loader starts.
 */
package loader;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zendelix.sdk.JavaResult;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;

import java.util.List;

import kotlin.Unit;

import session.LogoutHandler;

import app.settings.ShareTokenCache;

import snippet.Logger;

/**
 * This class starts the account related {@link Loader Loaders}.
 *
 *   Every call uses the {@link LoaderManager} of the calling {@link Fragment}
 *   with a fixed loader id, and a {@link LoaderManager.LoaderCallbacks} instance
 *   that creates the loader and forwards its result to the given listener.
 */
public class LoaderLauncher {

    /**
     * Subclasses supply only createLoader; the context is the fragment's at start time and is null
     * if the fragment is not attached.
     */
    public static abstract class ResultCallbacks<T> implements LoaderManager.LoaderCallbacks<T> {

        public final Context context;
        public final ResultListener<T> listener;

        public ResultCallbacks(Context context, ResultListener<T> listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * This callback just resolves the creation of the {@link Loader} instance.
         */
        @Override
        public Loader<T> onCreateLoader(int id, Bundle args) {
            // The Bundle given to initLoader or restartLoader arrives here unchanged, which is how
            // login and resend activation get their extras.
            return createLoader(context, args);
        }

        /**
         * Forwards the result to the listener, if there is one.
         */
        @Override
        public void onLoadFinished(Loader<T> loader, T result) {
            // A null listener is allowed: the loader still runs and its result is dropped.
            if (listener != null) {
                listener.onResult(result);
            }
        }

        /**
         * Nothing to release, since the callbacks keep no reference to the loader's data.
         */
        @Override
        public void onLoaderReset(Loader<T> tLoader) {
        }

        /**
         * May return null, as the AccountLoaders factories do for missing arguments.
         */
        public abstract Loader<T> createLoader(Context context, Bundle bundle);

    }

    public static void startAutoLogin(Fragment callingFragment, ResultListener<JavaResult<Session>> listener) {
        // Uses id 10 with no args; while that loader exists, a repeated call reuses it and
        // receives its cached result instead of sending a new auto-login.
        initLoader(callingFragment.getLoaderManager(), 10, null, new ResultCallbacks<JavaResult<Session>>(callingFragment.getContext(), listener) {
            @Override
            public Loader<JavaResult<Session>> createLoader(Context context, Bundle bundle) {
                return AccountLoaders.autoLoginLoader(context);
            }
        });
    }

    /**
     * With forceRestart true, any loader with this id is discarded and rebuilt from the new args.
     * With false, an existing loader is kept and the new args are ignored.
     */
    public static <D> Loader<D> startLoader(LoaderManager loaderManager, final int id, final Bundle args,
                                            ResultCallbacks<D> callbacks, boolean forceRestart) {
        final Loader<D> loader;

        if (forceRestart) {
            Logger.verbose(LoaderLauncher.class.getName(), "calling restartLoader for Loader#" + id);

            loader = loaderManager.restartLoader(id, args, callbacks);
        } else {
            Logger.verbose(LoaderLauncher.class.getName(), "calling initLoader for Loader#" + id);

            loader = loaderManager.initLoader(id, args, callbacks);
        }

        return loader;
    }

    public static <D> Loader<D> initLoader(LoaderManager loaderManager, final int id, final Bundle args,
                                           ResultCallbacks<D> callbacks) {
        return startLoader(loaderManager, id, args, callbacks, false);
    }

    /**
     * While loader 9 exists, a second call reuses it, so new credentials in args are not used.
     */
    public static void startLogin(Fragment callingFragment, Bundle args, ResultListener<JavaResult<Session>> listener) {
        initLoader(callingFragment.getLoaderManager(), 9, args, new ResultCallbacks<JavaResult<Session>>(callingFragment.getContext(), listener) {
            @Override
            public Loader<JavaResult<Session>> createLoader(Context context, Bundle bundle) {
                return AccountLoaders.loginLoader(context, bundle);
            }
        });
    }

    public static void startLogout(Fragment callingFragment, ResultListener<JavaResult<Unit>> listener) {
        // Tokens are cleared and LogoutHandler runs before the logout request is even queued,
        // whether or not that request later succeeds.
        ShareTokenCache.clearTokens(callingFragment.getContext());

        final Context context = callingFragment.getContext();

        // When the fragment is not attached, LogoutHandler is skipped but the loader still starts.
        if (context != null) {
            LogoutHandler logoutHandler = new LogoutHandler(context);

            logoutHandler.logout();
        }

        initLoader(callingFragment.getLoaderManager(), 11, null, new ResultCallbacks<JavaResult<Unit>>(callingFragment.getContext(), listener) {
            @Override
            public Loader<JavaResult<Unit>> createLoader(Context context, Bundle bundle) {
                return AccountLoaders.logoutLoader(context);
            }
        });
    }

    public static void loadQualifications(Fragment callingFragment, Bundle args, ResultListener<List<OutdoorQualificationCountry>> listener) {
        // Reuses loader 15 by default, so a list already loaded is delivered from the cache.
        loadQualificationsWithRestart(callingFragment, args, false, listener);
    }

    public static void loadQualificationsWithRestart(Fragment callingFragment, Bundle args, boolean forceRestart,
                                                     ResultListener<List<OutdoorQualificationCountry>> listener) {
        startLoader(callingFragment.getLoaderManager(), 15, args,
                new ResultCallbacks<List<OutdoorQualificationCountry>>(callingFragment.getContext(), listener) {
                    @Override
                    public Loader<List<OutdoorQualificationCountry>> createLoader(Context context, Bundle bundle) {
                        return AccountLoaders.qualificationsLoader(context);
                    }
                }, forceRestart);
    }

    /**
     * The resend factory checks the Bundle only for null, so forceRestart decides whether a
     * changed user name is picked up.
     */
    public static void resendActivationEmail(Fragment callingFragment, Bundle args, boolean forceRestart, ResultListener<JavaResult<Unit>> listener) {
        startLoader(callingFragment.getLoaderManager(), 14, args,
                new ResultCallbacks<JavaResult<Unit>>(callingFragment.getContext(), listener) {
                    @Override
                    public Loader<JavaResult<Unit>> createLoader(Context context, Bundle bundle) {
                        return AccountLoaders.resendActivationLoader(context, bundle);
                    }
                }, forceRestart);
    }

}

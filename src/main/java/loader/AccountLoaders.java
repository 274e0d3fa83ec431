/*
 * Builds the account loaders. Each static factory returns an anonymous RequestLoader whose
 * buildRequest wraps one SDK call, so the base classes handle caching, delivery and cancellation
 * while this class only picks the request. Login reads either credentials or a single sign-on
 * provider and token from the Bundle. After a successful login with no completed sync yet, it
 * requests a community sync and may block the worker thread for up to 30 seconds until the user
 * profile repository is done. Login and resend activation return null instead of a loader when
 * their arguments are missing.
 */
package loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Observer;
import androidx.loader.content.Loader;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.JavaResult;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.sdk.modules.UtilModule;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import app.settings.ServiceHelper;

/**
 * All the {@link Loader} implementations
 * for account related operations:
 *
 *   Auto login, login, logout, qualifications and resending the activation e-mail.
 */
@SuppressLint("StaticFieldLeak")
public class AccountLoaders {

    // Control the autologin
    public static Loader<JavaResult<Session>> autoLoginLoader(Context context) {
        // The request is built anew on every forced load, because RequestLoader.startRequest first
        // cancels any request still pending and then calls buildRequest.
        return new RequestLoader<JavaResult<Session>>(context) {
            @Override
            public BaseRequest<JavaResult<Session>> buildRequest(OAX oax) {
                return JavaResult.from(oax.communityX().user().autoLogin());
            }
        };
    }

    // Control the login
    public static Loader<JavaResult<Session>> loginLoader(Context context, Bundle args) {
        // Get the user name from the extras
        final String userName = (args != null) ? args.getString("login_user_name") : null;
        // Get the password from the extras
        final String password = (args != null) ? args.getString("login_password") : null;

        // A missing extra yields null here, and with no Bundle all four values are null, so the
        // check below returns no loader.
        final SingleSignOnProvider singleSignOnProvider = args != null
                ? (SingleSignOnProvider) args.getSerializable("login_single_sign_on_provider")
                : null;
        final String singleSignOnToken = (args != null) ? args.getString("login_single_sign_on_token") : null;

        // Defaults to false, so unless the caller sets this flag the sync is only requested and
        // the result is delivered without waiting.
        final boolean waitForProfileSync = args != null && args.getBoolean("wait_for_profile_sync", false);

        // A half-filled pair, such as a user name with no password and no token, falls through to
        // the null return.
        if ((userName != null && password != null) || (singleSignOnProvider != null && singleSignOnToken != null)) {
            // Credentials or a single sign-on token are present, so the login can be executed

            return new RequestLoader<JavaResult<Session>>(context) {
                @Override
                public BaseRequest<JavaResult<Session>> buildRequest(OAX oax) {
                    // Password login takes precedence: if both pairs are present, the single
                    // sign-on call is not used.
                    BaseRequest<JavaResult<Session>> request = JavaResult.from((userName != null && password != null)
                            ? oax.communityX().user().login(userName, password)
                            : oax.communityX().user().singleSignOnLogin(singleSignOnProvider, singleSignOnToken));

                    // The block chained after the login request returns the same result it
                    // receives, so it adds side effects but never changes what the listener gets.
                    return oax.util().after(request, new UtilModule.Block<JavaResult<Session>, JavaResult<Session>>() {
                        @Override
                        public JavaResult<Session> process(JavaResult<Session> result) {
                            RepositoryManager repoManager = RepositoryManager.instance(getContext());
                            // Read synchronously from the LiveData; a null status means none was
                            // ever posted, which is treated like a sync that never completed.
                            SyncStatus syncStatus = repoManager.getSyncManager().getSyncStatusLiveData().getValue();

                            // Sync work runs only after a successful login with no completed sync
                            // timestamp, as on a first login. A later login after a completed sync
                            // skips both the sync request and the ServiceHelper reset.
                            if (result.isSuccess() && (syncStatus == null || syncStatus.getLastCompleteSyncTimestamp() == null)) {
                                // The code waits only off the main thread. The observer
                                // registration and the LiveData callbacks run on the main looper,
                                // so awaiting the latch there would block them and the latch would
                                // never count down.
                                if (waitForProfileSync && Looper.myLooper() != Looper.getMainLooper()) {
                                    final CountDownLatch latch = new CountDownLatch(1);

                                    // Counts the latch down once USER_PROFILE appears among the
                                    // done repositories, then detaches itself so later status
                                    // changes are ignored.
                                    final Observer<SyncStatus> observer = new Observer<SyncStatus>() {
                                        @Override
                                        public void onChanged(SyncStatus syncStatus) {
                                            if (syncStatus.getDoneRepositories().contains(Repository.Type.USER_PROFILE)) {
                                                latch.countDown();
                                                repoManager.getSyncManager().getSyncStatusLiveData().removeObserver(this);
                                            }
                                        }
                                    };

                                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                                    // observeForever must be called on the main thread, so the
                                    // registration is posted there from this worker thread.
                                    mainHandler.post(() -> repoManager.getSyncManager().getSyncStatusLiveData().observeForever(observer));
                                    repoManager.requestCommunitySync();

                                    // After 30 seconds the login result is returned whether or not
                                    // the profile has synced, and the observer is detached.
                                    try {
                                        // Wait for the user profile to be synced, at most 30 seconds
                                        if (!latch.await(30, TimeUnit.SECONDS)) {
                                            // On timeout the observer is still attached, so it is
                                            // removed through the main handler; on success it has
                                            // already removed itself.
                                            mainHandler.post(() -> repoManager.getSyncManager().getSyncStatusLiveData().removeObserver(observer));
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();

                                        // After an interrupt the observer is detached the same way
                                        // as on timeout, and the login result is still returned
                                        // below.
                                        mainHandler.post(() -> repoManager.getSyncManager().getSyncStatusLiveData().removeObserver(observer));
                                    }
                                } else {
                                    // Just request the profile sync, no need to wait here with the next steps
                                    repoManager.requestCommunitySync();
                                }

                                // Runs on both the waiting and non-waiting paths, but only inside
                                // the first-sync condition.
                                ServiceHelper.Companion.getInstance(context).reset();
                            }

                            return result;
                        }
                    });
                }
            };
        } else {
            // Invalid arguments, do not start the loader
            return null;
        }
    }

    // Control the logout
    public static Loader<JavaResult<Unit>> logoutLoader(Context context) {
        // The logout request comes from RepositoryManager.logoutUser, not from the oax instance
        // passed in.
        return new RequestLoader<JavaResult<Unit>>(context) {
            @Override
            public BaseRequest<JavaResult<Unit>> buildRequest(OAX oax) {
                RepositoryManager manager = RepositoryManager.instance(context);
                return JavaResult.from(manager.logoutUser());
            }
        };
    }

    /**
     * The platform data list is delivered as the request returns it, not wrapped in JavaResult
     * like the account calls.
     */
    public static Loader<List<OutdoorQualificationCountry>> qualificationsLoader(Context context) {
        return new RequestLoader<List<OutdoorQualificationCountry>>(context) {
            @Override
            public BaseRequest<List<OutdoorQualificationCountry>> buildRequest(OAX oax) {
                return oax.platformData().loadOutdoorQualifications();
            }
        };
    }

    /**
     * Only a null Bundle returns no loader; a Bundle without a user name still builds the request,
     * with a null user name.
     */
    public static Loader<JavaResult<Unit>> resendActivationLoader(Context context, Bundle args) {
        // Get the user name from the extras
        final String userName = (args != null) ? args.getString("login_user_name", null) : null;

        if (args != null) {
            return new RequestLoader<JavaResult<Unit>>(context) {
                @Override
                public BaseRequest<JavaResult<Unit>> buildRequest(OAX oax) {
                    // getOax() is the same instance that startRequest passes in as oax, created
                    // once per loader and cancelled in onReset.
                    return JavaResult.from(getOax().communityX().user().resendActivationEmail(userName));
                }
            };
        } else {
            // Invalid arguments, do not start the loader
            return null;
        }
    }

}

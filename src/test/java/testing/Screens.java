package testing;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;

import app.livedata.UserDataSource;

import static org.robolectric.Shadows.shadowOf;

/** What a user sees of the running app: the screen of a type that shows given texts, waited for within 10 s. */
public final class Screens {

    private Screens() {
    }

    /** The replacement server runs, the user has signed in and synced, and MainActivity is started with the link (null: none) and holds the user. */
    public static ActivityController<MainActivity> signedIn(String user, String password, String link) throws Exception {
        ReplacementServer.start();
        StartupProviders.start();
        Application app = RuntimeEnvironment.getApplication();
        new OAX(app).communityX().user().login(user, password).sync();
        RepositoryManager.instance(app).requestCommunitySync();
        ActivityController<MainActivity> controller = link == null ? Robolectric.buildActivity(MainActivity.class).setup()
                : Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        for (int i = 0; i < 100 && UserDataSource.FACTORY.getInstance(app).getValue() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return controller;
    }

    /** The device's network reaches the internet. */
    public static void online() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    public static <T extends Fragment> T await(ActivityController<MainActivity> controller, Class<T> type, String... texts) throws InterruptedException {
        String all = "";
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T shown = find(controller.get().getSupportFragmentManager(), type);
            all = shown != null && shown.getView() != null ? texts(shown.getView()) : "";
            if (Arrays.stream(texts).allMatch(all::contains)) return shown;
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shows " + String.join(", ", texts) + "; shown: " + all);
    }

    /** The last fragment of the type, looking into child fragments too. */
    public static <T> T find(FragmentManager manager, Class<T> type) {
        T found = null;
        for (Fragment f : manager.getFragments()) {
            T inner = find(f.getChildFragmentManager(), type);
            found = type.isInstance(f) ? type.cast(f) : inner != null ? inner : found;
        }
        return found;
    }

    /** The visible texts under the view, each followed by '|'. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}

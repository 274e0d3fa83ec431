package testing;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.showcase.modules.SearchModuleFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.Objects;

import app.livedata.UserDataSource;

import static org.robolectric.Shadows.shadowOf;

/** What a user sees of the running app: the screen of a type that shows given texts, waited for within 30 s. */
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
        for (int i = 0; i < 300 && UserDataSource.FACTORY.getInstance(app).getValue() == null; i++) {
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

    /** The search screen's view, opened from the map's search field unless shown, its field tapped (focus opens the suggestions); the text (null: none) typed and its "Search for …" row picked. */
    public static View search(ActivityController<MainActivity> controller, String text) throws InterruptedException {
        if (find(controller.get().getSupportFragmentManager(), SearchModuleFragment.class) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            controller.get().findViewById(R.id.edit_text_start_search).performClick();
            controller.newIntent(Objects.requireNonNull(shadowOf(controller.get()).getNextStartedActivity(), "the search field starts no search"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        View search = find(controller.get().getSupportFragmentManager(), SearchModuleFragment.class).requireView();
        EditText field = search.findViewById(R.id.search_text);
        field.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        if (text == null) return search;
        field.setText(text);
        await(controller, SearchModuleFragment.class, "Search for " + text);
        click(search.findViewById(R.id.suggest_list), "Search for " + text);
        return search;
    }

    /** The device's back key pressed and let go, as a user presses back. */
    public static void backKey(ActivityController<MainActivity> controller) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) controller.get().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Fragment> T await(ActivityController<MainActivity> controller, Class<T> type, String... texts) throws InterruptedException {
        String all = "";
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T shown = find(controller.get().getSupportFragmentManager(), type);
            all = shown != null && shown.getView() != null ? texts(shown.getView()) : "";
            if (Arrays.stream(texts).allMatch(all::contains)) return shown;
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shows " + String.join(", ", texts) + "; shown: " + all);
    }

    /** The fragment of the type that the tap opens, tapped again until it is added, once its view is made and has settled. */
    public static <T extends Fragment> T opened(ActivityController<MainActivity> controller, Runnable tap, Class<T> type) throws InterruptedException {
        T opened = null;
        for (int i = 0; i < 300 && (opened == null || opened.getView() == null); i++) {
            if (opened == null) tap.run();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            opened = find(controller.get().getSupportFragmentManager(), type);
        }
        if (opened == null) throw new AssertionError("nothing opened a " + type.getSimpleName());
        for (int i = 0; i < 30; i++, Thread.sleep(100)) shadowOf(Looper.getMainLooper()).idle();
        return opened;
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

    /** The visible view that shows the text: its list row, else the text view; null: none. */
    public static View shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return view.getParent() instanceof RecyclerView ? view : found;
        }
        return null;
    }

    /** Taps the view that shows the text as a finger would: its nearest clickable view. */
    public static void click(View root, String text) {
        View view = Objects.requireNonNull(shown(root, text), () -> "nothing shows " + text + " in " + texts(root));
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts under the view, each followed by '|'. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}

package app.login;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.WebLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;


import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A new user taps the drawer's sign-in button, enters the e-mail address and gets the server's sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {

    @Test
    public void drawerSignInOpensTheServersLoginPageForTheEmail() throws Exception {
        int port = testing.ReplacementServer.start();
        // The device is online, with room on its data partition; Android starts the manifest's providers with the
        // process, Robolectric only when first asked for one.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000000, 500000, 500000);
        testing.StartupProviders.start();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.loginButton.performClick();
        idle();
        Fragment dialog = null;
        for (Fragment f : activity.getCurrentFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof ForceLoginDialogFragment) dialog = f;
        }
        ((EditText) dialog.requireView().findViewById(R.id.edit_text_email)).setText("demo@example.com");
        dialog.requireView().findViewById(R.id.force_login_signup_button).performClick();
        idle();

        Fragment web = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        assertEquals(WebLoginFragment.class, web.getClass());
        assertEquals("http://127.0.0.1:" + port + "/community/sign-in.html?email=demo%40example.com",
                shadowOf(findWebView(web.requireView())).getLastLoadedUrl());
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}

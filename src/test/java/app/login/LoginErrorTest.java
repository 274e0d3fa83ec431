package app.login;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.zendelix.sdk.OAX;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.WebLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new user signs in on the server's e-mail sign-in page: a wrong password is refused there with its message, the
 * right one leads to the app's logon link, and the app holds the user's session.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorTest {

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneSignsIn() throws Exception {
        int port = testing.ReplacementServer.start();
        // The device is online, with room on its data partition.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1000000, 500000, 500000);
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.loginButton.performClick();
        ForceLoginDialogFragment dialog = testing.Screens.await(controller, ForceLoginDialogFragment.class);
        ((EditText) dialog.requireView().findViewById(R.id.edit_text_email)).setText("demo@example.com");
        dialog.requireView().findViewById(R.id.force_login_signup_button).performClick();
        WebLoginFragment page = testing.Screens.await(controller, WebLoginFragment.class);
        WebView webView = page.getWebView();
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("http://127.0.0.1:" + port + "/community/sign-in.html?country=US&email=demo%40example.com", shadowWebView.getLastLoadedUrl());

        assertEquals(true, post(port, "demo", "wrong").contains("Wrong user name or password"));
        String answer = post(port, "demo", "demo1234");
        String token = answer.replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, "showcase-app://logon-user?token=" + token + "&next=skipOnboarding");
        assertEquals("oa.util.login.getUsername()", shadowWebView.getLastEvaluatedJavascript());
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"demo\"");
        assertEquals("oa.util.login.getPassword()", shadowWebView.getLastEvaluatedJavascript());
        shadowWebView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"demo1234\"");

        // The app takes the token from the link and the credentials from the page, and validates them with the server.
        for (int i = 0; i < 300 && new OAX(activity).community().user().getActiveSession() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("demo", new OAX(activity).community().user().getUserName());
    }

    /** A password with a quote and a backslash, which the page's script answers JSON-encoded, is read as typed. */
    @Test
    public void credentialsFromThePageAreReadAsTyped() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        String[] password = new String[1];
        WebLoginFragment.Factory.evaluateJs(webView, "oa.util.login.getPassword()", value -> {
            password[0] = value;
            return kotlin.Unit.INSTANCE;
        });
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"my\\\"pass\\\\word\"");
        assertEquals("my\"pass\\word", password[0]);
    }

    /** What the page's script does on submit (the web view of this host runs no script): POST community/login. */
    private static String post(int port, String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/community/login").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}

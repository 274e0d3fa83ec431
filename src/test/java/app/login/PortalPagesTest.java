package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.zendelix.sdk.OAX;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.PasswordResetFragment;
import com.zendelix.showcase.modules.WebViewFragment;
import com.zendelix.showcase.modules.WebViewModuleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.zendelix.showcase.modules.WebLoginFragment;

/**
 * The portal's pages that the app's links open in its web view, as the replacement server serves them. This host's web
 * view loads nothing, so the test reads the page the app asks for and sends its form as a browser would.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalPagesTest {

    /** showcase-app://community/registration: the registration form creates the account, which then signs in. */
    @Test
    public void registeredUserSignsIn() throws Exception {
        String url = pageUrl("showcase-app://community/registration", WebLoginFragment.class);
        assertTrue(request(url, null).contains("name=\"password\""));
        String email = "rita" + System.nanoTime() + "@example.com";
        String done = request(url, "firstName=Rita&lastName=Rambler&email=" + URLEncoder.encode(email, "UTF-8") + "&password=rita12345");
        assertTrue(done, done.contains("Your account has been created"));
        OAX oa = new OAX(org.robolectric.RuntimeEnvironment.getApplication());
        oa.communityX().user().login(email, "rita12345").sync();
        assertTrue("no session for " + email, oa.community().user().getActiveSession() != null);
    }

    /** showcase-app://reset_password?token=…: the forgotten-password form's request is kept under the link's token. */
    @Test
    public void passwordResetRequestIsKept() throws Exception {
        String url = pageUrl("showcase-app://reset_password?token=reset-" + System.nanoTime(), PasswordResetFragment.class);
        assertTrue(request(url, null).contains("name=\"email\""));
        request(url, "email=demo%40example.com");
        String again = request(url, null);
        assertTrue(again, again.contains("A link to reset your password has been sent to demo@example.com"));
    }

    /** A connect page's link to another host under /alpportal opens without the session token; the portal's own links get it. */
    @Test
    public void sessionTokenGoesToThePortalsHostAlone() throws Exception {
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", null);
        String portal = "http://127.0.0.1:" + testing.ReplacementServer.start() + "/alpportal/connect";
        controller.get().showFragment(WebViewFragment.newInstance(portal), null);
        WebView webView = testing.Screens.await(controller, WebViewFragment.class).getWebView();
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/alpportal/connect");
        assertEquals(portal, shadowOf(webView).getLastLoadedUrl());
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, portal);
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().startsWith(portal + "?token="));
    }

    /** The address the screen that the link opens loads in its web view. */
    private static String pageUrl(String link, Class<? extends WebViewModuleFragment> screen) throws Exception {
        testing.ReplacementServer.start();
        testing.Screens.online();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        WebView webView = testing.Screens.await(controller, screen).getWebView();
        String url = null;
        for (int i = 0; i < 300 && url == null; i++, Thread.sleep(100)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            url = shadowOf(webView).getLastLoadedUrl();
        }
        assertTrue("the page is not on the replacement server: " + url, url != null && url.startsWith("http://127.0.0.1:" + testing.ReplacementServer.start() + "/"));
        return url;
    }

    /** The page at the address: a GET, or with a form (null: none) its POST. */
    private static String request(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}

/*
 * Signs a Pro+ member in through a deep link to tour 1001 and opens the 3D flight from the tour
 * page's toolbar menu. It then polls the flight fragment's WebView for the URL it loads, and
 * fetches that URL from the replacement server to check the page's heading and static map
 * reference.
 */
package com.zendelix.showcase.modules;

import android.os.Looper;
import android.view.Menu;
import androidx.appcompat.widget.Toolbar;
import com.zendelix.showcase.MainActivity;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

/** A Pro+ member starts the 3D flight of a tour from its page's menu: the flight page, which the replacement server stands in for, shows the tour's title and line. */
@RunWith(RobolectricTestRunner.class)
public class Flight3DTest {
    @Test
    public void flightOfATourFromItsPage() throws Exception {
        online();
        testing.ReplacementServer.membership("plus", "{\"title\":\"Pro+\",\"level\":2,\"isProUser\":true,\"isProPlusUser\":true}"); // Paul bought Pro+
        ActivityController<MainActivity> controller = signedIn("plus", "plus1234", "showcase-app://ooi/1001");
        Menu menu = ((Toolbar) await(controller, OoiDetailsFragment.class, "Ridge walk above the lake").requireView().findViewById(R.id.toolbar)).getMenu();
        assertTrue("3D flight is offered", menu.findItem(R.id.ooi_menu_start_3D_flight).isVisible());
        // opened runs the menu action and returns the Flight3DFragment it brings up.
        Flight3DFragment flight = opened(controller, () -> menu.performIdentifierAction(R.id.ooi_menu_start_3D_flight, 0), Flight3DFragment.class);
        String url = null;
        // The WebView loads after the fragment's view is built, so the main looper is idled every
        // 100 ms, up to 300 times, until Robolectric records a loaded URL.
        for (int i = 0; i < 300 && url == null; i++, Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(flight.getWebView()).getLastLoadedUrl();
        }
        assertTrue("loads " + url, url != null && url.contains("/app-fly-ooi.html?i=1001"));
        // The page is fetched directly, with no token or body, because the shadowed WebView only
        // records the URL and renders nothing.
        String page = testing.ReplacementServer.http(url, null, null);
        assertTrue(page, page.contains("<h1>Ridge walk above the lake</h1>") && page.contains("staticmap?i=1001"));
    }
}

/*
 * Covers the logged-out case, where the user has neither offline access nor Pro. One test checks
 * that the tour's toolbar download item is present and visible, taps it, and expects a knowledge
 * page with the server's purchase text and the SAVE_OFFLINE page name in its arguments. The other
 * taps the "Add to My Map" label on the tour page and expects the My Map purchase page. Both start
 * the replacement server and startup providers, then open the tour through a deep link.
 */
package app.avalanche;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import android.view.MenuItem;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import app.menu.OoiNavigator;
import static org.robolectric.Shadows.shadowOf;

import testing.Screens;

import static testing.Screens.await;
import static testing.Screens.find;

/** Logged out, without offline access or Pro: a tour's download and "Add to My Map" buttons lead to their purchase pages, with the server's text. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {
    @Test
    public void downloadWithoutOfflineAccessShowsPurchasePage() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001"))).setup();
        OoiDetailsFragment tour = await(controller, OoiDetailsFragment.class, "Ridge walk above the lake");
        // findItem returns null when the menu has no such item, which the next assertion catches.
        MenuItem download = ((Toolbar) tour.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.ooi_menu_download);
        assertNotNull(download);
        assertTrue("download is offered", download.isVisible());
        ((Toolbar) tour.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ooi_menu_download, 0);
        // The purchase page must show both the offer and the log-in choice, since the user is
        // logged out.
        KnowledgePageFragment page = await(controller, KnowledgePageFragment.class, "Save offline", "Save tours with their map", "Become a Pro member", "Log in");
        // Checks the page was opened under the SAVE_OFFLINE name from its "config" argument, not
        // just that similar text appeared.
        assertEquals(OoiNavigator.HelpPage.SAVE_OFFLINE.getValue(), page.requireArguments().<KnowledgePageFragment.Config>getParcelable("config").getName());
    }

    @Test
    public void addToMyMapLoggedOutShowsItsHelpPage() throws Exception {   // the server held no page of that name
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001"))).setup();
        OoiDetailsFragment tour = await(controller, OoiDetailsFragment.class, "Ridge walk above the lake", "Add to My Map");
        // Clicks the view whose texts include the label rather than a menu item, because this
        // action sits on the page body.
        Screens.click(tour.requireView(), "Add to My Map");
        await(controller, KnowledgePageFragment.class, "My Map", "Add tours and places to My Map", "Become a Pro member", "Log in");
    }
}

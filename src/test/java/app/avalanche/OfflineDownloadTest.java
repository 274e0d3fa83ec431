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

import static testing.Screens.await;
import static testing.Screens.find;

/** Saving a tour offline without offline access: the download button leads to the save-offline purchase page. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {
    @Test
    public void downloadWithoutOfflineAccessShowsPurchasePage() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001"))).setup();
        OoiDetailsFragment tour = await(controller, OoiDetailsFragment.class, "Ridge walk above the lake");
        MenuItem download = ((Toolbar) tour.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.ooi_menu_download);
        assertNotNull(download);
        assertTrue("download is offered", download.isVisible());
        ((Toolbar) tour.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ooi_menu_download, 0);
        KnowledgePageFragment page = await(controller, KnowledgePageFragment.class);
        assertEquals(OoiNavigator.HelpPage.SAVE_OFFLINE.getValue(), page.requireArguments().<KnowledgePageFragment.Config>getParcelable("config").getName());
    }
}

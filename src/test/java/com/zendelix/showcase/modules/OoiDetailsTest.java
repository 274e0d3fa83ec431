package com.zendelix.showcase.modules;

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
import app.avalanche.KnowledgePageFragment;
import app.login.ForceLoginDialogFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import static testing.Screens.await;
import static testing.Screens.find;

/** ooi links open the detail pages of a tour and a POI with the server's texts; a knowledge page link opens it. */
@RunWith(RobolectricTestRunner.class)
public class OoiDetailsTest {
    @Test
    public void linksOpenTourPoiAndKnowledgePage() throws Exception {
        testing.ReplacementServer.start();
        // Robolectric does not start the manifest's providers as Android does; the startup provider sets up WorkManager.
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001"))).setup();
        OoiDetailsFragment tour = await(controller, OoiDetailsFragment.class, "Ridge walk above the lake", "A circular walk along the ridge", "Elevation profile");
        // Bookmarking needs a login: logged out, the login dialog comes up.
        ((Toolbar) tour.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ooi_menu_bookmark, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(tour.getChildFragmentManager(), ForceLoginDialogFragment.class));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/2001")));
        await(controller, OoiDetailsFragment.class, "Old chapel on the ridge");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://knowledgepage/7201")));
        await(controller, KnowledgePageFragment.class, "Packing for a day hike");
    }
}

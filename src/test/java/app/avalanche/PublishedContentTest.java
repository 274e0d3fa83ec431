/*
 * Opens POI 2001 by deep link against the replacement server. It waits until the page shows its
 * title, its action labels and the review action, then asserts that no "Not published" text is
 * present.
 */
package app.avalanche;

import android.content.Intent;
import android.net.Uri;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.OoiDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testing.Screens;

import static org.junit.Assert.assertFalse;

/** A POI the tourist office has published shows as published: no "Not published" label, its actions and the community's previews. */
@RunWith(RobolectricTestRunner.class)
public class PublishedContentTest {
    @Test
    public void touristOfficePoiShowsAsPublished() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/2001"))).setup();
        // Waiting on all five texts means the page's actions have loaded before the negative check
        // runs.
        OoiDetailsFragment poi = Screens.await(controller, OoiDetailsFragment.class, "Old chapel on the ridge", "Bookmark", "Add to My Map", "Download", "Write a review");
        // A negative check passes trivially on an empty page, so it runs only after the await
        // above has seen the content.
        assertFalse(Screens.texts(poi.requireView()).contains("Not published"));
    }
}

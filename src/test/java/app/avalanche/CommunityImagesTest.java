package app.avalanche;

import app.snippets.SnippetListFragment;
import com.zendelix.showcase.MainActivity;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A signed-in user opens a tour: its page previews the community's images from the server, and tapping the preview lists them all. */
@RunWith(RobolectricTestRunner.class)
public class CommunityImagesTest {
    @Test
    public void tourPageShowsCommunityImages() throws Exception {
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", "showcase-app://ooi/1001");
        CommunityImagesPreviewFragment preview = testing.Screens.await(controller, CommunityImagesPreviewFragment.class, "Felix Biker", "2"); // the images' author and their count
        preview.requireView().findViewById(R.id.view_pager_primary_image_view).performClick();
        testing.Screens.await(controller, SnippetListFragment.class, "Lake from the ridge", "Hut on the way down");
    }
}

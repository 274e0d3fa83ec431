/*
 * Opens tour 1002 from its app link and works through its share dialog and then its images.
 * Sharing from the toolbar opens the stories dialog, and its "others" option must start a chooser
 * wrapping a SEND intent whose text holds the tour's link. After the dialog is dismissed, the
 * primary image opens a gallery. The gallery's first tile opens the viewer, whose info dialog must
 * name the image's author and licence and whose pager holds two images. awaitDialog and first are
 * the polling and view-tree search helpers that these steps use.
 */
package app.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.ShareOoiStoriesDialog;
import com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.find;

/** A tour's image opens full screen, shows its author and licence in the info dialog and swipes to the next; sharing the tour from its toolbar opens the share dialog, whose other options hand its link to the system's chooser. */
@RunWith(RobolectricTestRunner.class)
public class ImageInfoShareTest {
    @Test
    public void imageInfoAndShareDialog() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1002"))).setup();
        OoiDetailsFragment tour = await(controller, OoiDetailsFragment.class, "Valley cycle path");
        // Triggers the toolbar's share item directly through its menu id.
        tour.getToolbar().getMenu().performIdentifierAction(R.id.share, 0);
        ShareOoiStoriesDialog stories = awaitDialog(controller, ShareOoiStoriesDialog.class);
        stories.getView().findViewById(R.id.others).performClick();
        Intent chooser = null;
        // Polls up to 300 times and sleeps 100 ms only when nothing was started, so intents
        // started before the chooser are taken and passed over without delay until a chooser
        // intent turns up.
        for (int i = 0; i < 300 && (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((chooser = shadowOf(controller.get()).getNextStartedActivity()) == null) Thread.sleep(100);
        }
        // The chooser carries the actual SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The intent's URI form is the failure message, so a failed check shows what was sent.
        assertTrue(send.toUri(0), Intent.ACTION_SEND.equals(send.getAction()) && send.getStringExtra(Intent.EXTRA_TEXT).contains("/ooi/1002"));
        // The share dialog is closed before the image part of the test starts.
        stories.dismiss();
        first(tour.getView(), OoiPrimaryImageView.class).performClick();
        RecyclerView list = null;
        // The gallery counts as ready once the newest fragment holds a RecyclerView with at least
        // two children, one for each image of the tour.
        for (int i = 0; i < 300 && (list == null || list.getChildCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            java.util.List<androidx.fragment.app.Fragment> all = controller.get().getSupportFragmentManager().getFragments();
            // The last fragment in the manager's list is taken as the one just opened; when the
            // list is empty or that fragment has no view yet, the poll goes on.
            list = all.isEmpty() || all.get(all.size() - 1).getView() == null ? null : first(all.get(all.size() - 1).getView(), RecyclerView.class);
        }
        // The tile at adapter position 0 opens the viewer on the first image.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ImageViewerFragment viewer = await(controller, ImageViewerFragment.class, "Bridge over the river");
        viewer.infoButton.performClick();
        String info = ((TextView) awaitDialog(controller, ImageInfoDialog.class).getDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(info, info.contains("Author: Anna Berg") && info.contains("Licence: Creative Commons Attribution 4.0"));
        // Moves the pager to the second page without a swipe gesture.
        viewer.viewPager.setCurrentItem(1);
        await(controller, ImageViewerFragment.class, "Village church by the path");
        // Tour 1002 has exactly two images.
        assertEquals(2, viewer.viewPager.getAdapter().getCount());
    }

    /**
     * Polls about 30 s, in 300 rounds of 100 ms, and returns only a dialog fragment whose dialog
     * exists and is showing. A fragment that is found but not yet showing keeps the poll going,
     * and if none shows in time, an AssertionError names the type.
     */
    private static <T extends DialogFragment> T awaitDialog(ActivityController<MainActivity> controller, Class<T> type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T shown = find(controller.get().getSupportFragmentManager(), type);
            if (shown != null && shown.getDialog() != null && shown.getDialog().isShowing()) return shown;
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Depth-first search in pre-order: the view itself is checked first, then each child's subtree
     * in turn, and the first match wins. A view that is not a ViewGroup ends the loop at once, and
     * null means no match.
     */
    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T inner = first(((ViewGroup) view).getChildAt(i), type);
            if (inner != null) return inner;
        }
        return null;
    }
}

package app.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import static testing.Screens.await;
import static testing.Screens.find;

/** A tour's images: tapping the primary image opens the gallery, an image opens full screen and swipes to the next. */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryTest {
    @Test
    public void imagesOpenFullScreenAndSwipe() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1002"))).setup();
        OoiDetailsFragment tour = await(controller, OoiDetailsFragment.class, "Valley cycle path");
        OoiPrimaryImageView image = first(tour.getView(), OoiPrimaryImageView.class);
        image.performClick();
        RecyclerView list = null;
        for (int i = 0; i < 100 && (list == null || list.getChildCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            Fragment top = controller.get().getSupportFragmentManager().getFragments().isEmpty() ? null : topmost(controller.get().getSupportFragmentManager());
            list = top != null && top.getView() != null ? first(top.getView(), RecyclerView.class) : null;
        }
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ImageViewerFragment viewer = await(controller, ImageViewerFragment.class, "Bridge over the river", "Anna Berg");
        viewer.viewPager.setCurrentItem(1);
        await(controller, ImageViewerFragment.class, "Village church by the path");
        assertEquals(2, viewer.viewPager.getAdapter().getCount());
    }

    private static Fragment topmost(FragmentManager manager) {
        java.util.List<Fragment> all = manager.getFragments();
        return all.get(all.size() - 1);
    }

    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T inner = first(((ViewGroup) view).getChildAt(i), type);
            if (inner != null) return inner;
        }
        return null;
    }
}

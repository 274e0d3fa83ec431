/*
 * Checks that image models are loaded through Glide by comparing pixels. Each check reads the
 * colour at pixel (2,2) of the bitmap that a view shows and compares it with the same pixel of the
 * image that the replacement server answers at the matching URL. picture polls a view until a
 * bitmap is shown, also when a cross-fade is still running, and colour and served read the pixel
 * with alpha forced to opaque. The tests share the controller field with tour1002, and Glide is
 * torn down after each test. The saved picture, a JPEG, is compared with close instead of exact
 * equality.
 */
package app.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.ShareOoiStoriesDialog;
import com.zendelix.showcase.content.verbose.views.OoiPrimaryImageView;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import testing.Screens;

import javax.imageio.ImageIO;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's image models load through Glide as a new user sees them: a tour's image on its page and in its slider (also
 * one named only inside a user's own tour, also as its only, primary image), the
 * static map of a tour without images in the search list, the gallery and viewer of a tour with two images, the share
 * dialog's story images and the one "Save" stores in the device's pictures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkImagesTest {
    /**
     * Set by each test or by tour1002, and kept so that Screens.await can look up fragments in the
     * current activity.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void releaseGlide() {
        // Runs after every test so that the next test starts Glide again.
        Glide.tearDown(); // Glide keeps the first test's application otherwise
    }

    @Test
    public void tourPageShowsItsImage() throws Exception {
        int port = testing.ReplacementServer.start();
        OoiDetailsFragment tour = tour1002();
        View image = first(tour.getView(), OoiPrimaryImageView.class);
        // The server's variant of image 9501 is the reference that both the page image and the
        // slider must match.
        int served = served("http://127.0.0.1:" + port + "/img2/9501/max/variant.jpg");
        assertEquals("the picture of image 9501", served, colour(picture(image.findViewById(R.id.primary_image_image))));
        // The slider's first ImageView must show the same picture as the primary image view.
        assertEquals("the slider's first tile", served, colour(picture(first(image.findViewById(R.id.primary_image_slider_view_pager), ImageView.class))));
    }

    @Test
    public void ownTourShowsTheImageNamedOnlyInsideIt() throws Exception {
        int port = testing.ReplacementServer.start();
        // Creates a tour as demo whose only image is listed in its images array; the reply's
        // contents[0].id is the new tour's id.
        String made = testing.ReplacementServer.http("http://127.0.0.1:" + port + "/api/v2/tour", testing.ReplacementServer.token("demo", "demo1234"),
                "{\"title\":\"Meadow loop\",\"point\":{\"latitude\":47.42,\"longitude\":10.98},\"images\":[{\"id\":\"9601\",\"title\":\"Meadow\"}]}");
        String id = new com.fasterxml.jackson.databind.ObjectMapper().readTree(made).path("contents").path(0).path("id").asText();
        // Opens the new tour through its app link, as tapping that link would.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/" + id))).setup();
        View image = first(Screens.await(controller, OoiDetailsFragment.class, "Meadow loop").getView(), OoiPrimaryImageView.class);
        assertEquals("the picture of image 9601", served("http://127.0.0.1:" + port + "/img2/9601/max/variant.jpg"), colour(picture(image.findViewById(R.id.primary_image_image))));
    }

    @Test
    public void ownTourWithOnlyAPrimaryImageShowsIt() throws Exception {
        int port = testing.ReplacementServer.start();
        // The same tour, but with the image given only as primaryImage.
        String made = testing.ReplacementServer.http("http://127.0.0.1:" + port + "/api/v2/tour", testing.ReplacementServer.token("demo", "demo1234"),
                "{\"title\":\"Meadow loop\",\"point\":{\"latitude\":47.42,\"longitude\":10.98},\"primaryImage\":{\"id\":\"9601\",\"title\":\"Meadow\"}}");
        String id = new com.fasterxml.jackson.databind.ObjectMapper().readTree(made).path("contents").path(0).path("id").asText();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/" + id))).setup();
        View image = first(Screens.await(controller, OoiDetailsFragment.class, "Meadow loop").getView(), OoiPrimaryImageView.class);
        assertEquals("the picture of primary image 9601", served("http://127.0.0.1:" + port + "/img2/9601/max/variant.jpg"), colour(picture(image.findViewById(R.id.primary_image_image))));
        // Checks that the image area is visible and not only filled.
        assertTrue("the image area is shown", image.isShown());
    }

    @Test
    public void searchListShowsStaticMapOfTourWithoutImage() throws Exception {
        int port = testing.ReplacementServer.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        View search = Screens.search(controller, "ridge walk");
        View row = null;
        // The loop condition assigns row, so the loop ends as soon as the result row is shown, or
        // after about 30 s.
        for (int i = 0; i < 300 && (row = Screens.shown(search, "Ridge walk above the lake")) == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        Bitmap map = picture(first(Objects.requireNonNull(row, "no row of tour 1001"), ImageView.class));
        // The row's first ImageView must show the static map that the server renders for tour
        // 1001, compared by its ground colour.
        assertEquals("the static map's ground", served("http://127.0.0.1:" + port + "/api/staticmap?i=1001"), colour(map));
    }

    @Test
    public void galleryAndViewerShowTheImages() throws Exception {
        testing.ReplacementServer.start();
        OoiDetailsFragment tour = tour1002();
        first(tour.getView(), OoiPrimaryImageView.class).performClick();
        RecyclerView gallery = null;
        for (int i = 0; i < 300 && (gallery == null || gallery.getChildCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            List<Fragment> all = tour.getParentFragmentManager().getFragments();
            // Takes the newest fragment in the tour's manager as the gallery, as in the poll
            // above.
            gallery = all.get(all.size() - 1).getView() == null ? null : first(all.get(all.size() - 1).getView(), RecyclerView.class);
        }
        HashSet<Integer> tiles = new HashSet<>();
        // Keeping the colours of the first two tiles in a set makes equal pictures collapse, so
        // the next check proves that they differ.
        for (int i = 0; i < 2; i++) tiles.add(colour(picture(first(gallery.findViewHolderForAdapterPosition(i).itemView, ImageView.class))));
        assertEquals("two different pictures " + tiles, 2, tiles.size());
        gallery.findViewHolderForAdapterPosition(0).itemView.performClick();
        ImageViewerFragment viewer = Screens.await(controller, ImageViewerFragment.class, "Bridge over the river");
        // A page without a bitmap is counted as 0.
        HashSet<Integer> pages = new HashSet<>(); // the pages shown once all have their pictures (a data change rebuilds them)
        for (int i = 0; i < 300 && pages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            for (PhotoView page : all(viewer.viewPager, PhotoView.class)) pages.add(page.getDrawable() instanceof BitmapDrawable ? colour(((BitmapDrawable) page.getDrawable()).getBitmap()) : 0);
            // If any page counted as 0 was still empty, the round is discarded, so the loop ends
            // only once every page shows a bitmap.
            if (pages.remove(0)) pages.clear();
        }
        // The viewer's pages may outnumber the images, but as a set their colours must equal the
        // two tile colours.
        assertEquals("the viewer's pages show the gallery's pictures", tiles, pages);
    }

    @Test
    public void shareDialogShowsStoriesAndSavesOne() throws Exception {
        int port = testing.ReplacementServer.start();
        OoiDetailsFragment tour = tour1002();
        tour.getToolbar().getMenu().performIdentifierAction(R.id.share, 0);
        ShareOoiStoriesDialog stories = null;
        // Polls until the dialog exists and has its view, because the pager is read from that
        // view.
        for (int i = 0; i < 300 && (stories == null || stories.getView() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            stories = Screens.find(tour.getParentFragmentManager(), ShareOoiStoriesDialog.class);
        }
        int ground = served("http://127.0.0.1:" + port + "/api/shareImage?i=1002");
        List<ImageView> pages = all(stories.getView().findViewById(R.id.view_pager), ImageView.class);
        // Only the page_image views are kept, dropping any other ImageView on a page.
        pages.removeIf(page -> page.getId() != R.id.page_image);
        assertEquals("the tour's map and its two images", 3, pages.size());
        // Every story page must have the same ground colour as the server's share image for tour
        // 1002.
        for (ImageView page : pages) assertEquals("a story image", ground, colour(picture(page)));

        ByteArrayOutputStream saved = new ByteArrayOutputStream(); // the device's pictures: the first item inserted
        // Anything the app writes to that MediaStore URI ends up in saved.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        stories.getView().findViewById(R.id.save).performClick();
        String done = stories.getString(R.string.skyline_screenshot_saved_to_photos);
        // The toast is the sign that saving has finished.
        for (int i = 0; i < 300 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        Bitmap picture = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // The saved bytes must decode to a 1080 by 1080 picture; decoding yields null if they are
        // not an image.
        assertTrue("a stored JPEG of the share image's size", picture != null && picture.getWidth() == 1080 && picture.getHeight() == 1080);
        // JPEG compression shifts colours slightly, so close is used instead of exact equality.
        assertTrue("the share image's ground", close(ground, picture.getPixel(2, 2)));
    }

    /** The page of tour 1002 (two images), opened from its link. */
    private OoiDetailsFragment tour1002() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1002"))).setup();
        return Screens.await(controller, OoiDetailsFragment.class, "Valley cycle path");
    }

    /** The picture Glide has loaded into the view (a bitmap, also at the end of a cross-fade), waited for within 30 s. */
    private static Bitmap picture(ImageView view) throws InterruptedException {
        // Waits up to 300 rounds of 100 ms, idling the main looper in between.
        for (int i = 0; i < 300; i++) {
            Drawable d = view.getDrawable();
            // During a cross-fade the last layer is the picture being faded in.
            if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(((TransitionDrawable) d).getNumberOfLayers() - 1);
            if (d instanceof BitmapDrawable) return ((BitmapDrawable) d).getBitmap();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        throw new AssertionError("no picture loaded into " + view + ", shown: " + view.getDrawable());
    }

    /** The colour of the picture's top left corner (a solid picture's colour, a map's ground). */
    private static int colour(Bitmap picture) {
        // A HARDWARE bitmap can't be read pixel by pixel, so it is copied to ARGB_8888 first.
        Bitmap readable = picture.getConfig() == Bitmap.Config.HARDWARE ? picture.copy(Bitmap.Config.ARGB_8888, false) : picture;
        // Setting the alpha byte makes the colour opaque, so differences in alpha don't count:
        // 0x00336699 reads as 0xFF336699.
        return readable.getPixel(2, 2) | 0xFF000000;
    }

    /** The colour of the top left corner of the picture the server answers at the URL. */
    private static int served(String url) throws Exception {
        // The image is fetched and decoded with ImageIO and read at the same pixel with the same
        // alpha rule, so it compares directly with colour.
        return ImageIO.read(new URL(url)).getRGB(2, 2) | 0xFF000000;
    }

    private static boolean close(int a, int b) {
        // Compares blue, green and red, at shifts 0, 8 and 16, and ignores alpha. Each channel may
        // differ by at most 8, so 0x102030 against 0x182830 differs by 0, 8 and 8 and counts as
        // close.
        for (int shift = 0; shift < 24; shift += 8) if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 8) return false;
        return true;
    }

    private static <T> T first(View view, Class<T> type) {
        // Builds the full list of matches and returns the first in pre-order, or null if there is
        // none.
        List<T> found = all(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        // Collects the view itself first, then each child's subtree in order, so the list follows
        // pre-order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }
}

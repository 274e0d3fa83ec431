package app.gallery;

import android.view.ViewTreeObserver;

/**
 * A listener which is used to update image data as soon as the
 * {@link ImageViewerFragment} has been completely laid out. It removes itself
 * as soon as the call was processed.
 */
public class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final ImageViewerFragment viewer;

    public LayoutListener(ImageViewerFragment viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so that the callback fires only once.
        ImageViewerFragment.getViewPager(viewer).getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Registered only now, so page callbacks start after the initial page has been reported.
        ImageViewerFragment.getViewPager(viewer).addOnPageChangeListener(viewer);
        viewer.onPageSelected(ImageViewerFragment.getStartIndex(viewer));
    }

}

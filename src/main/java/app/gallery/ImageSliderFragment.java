/*
 * Builds a horizontally scrolling, page-snapping strip of images under an optional title and
 * subtitle header, and passes taps on an image to a delegated listener. The factory methods pack
 * the options into the fragment's arguments, onCreate reads them back into fields, and
 * onCreateView builds the header and list from those fields. When the slider is collapsible,
 * tapping the header flips isCollapsed through setCollapsed, which either hides the list or
 * rebuilds its adapter, and the flag survives recreation through the saved state.
 * getSharedElements lets a caller find the on-screen view of an image so the full-screen viewer
 * can open with a shared element transition.
 */
package app.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.wearengine.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import app.ui.binding.LayoutHolder;
import comments.SharedElementTransitions;
import app.snippet.LayoutHelper;
import app.snippet.TextViewHelper;
import androidx.core.view.ViewCompat;

/**
 * Shows a list of images with a horizontal scroller. The images can be clicked, but it's
 * up to the caller to deal with them.
 */
public class ImageSliderFragment extends BaseFragment implements SharedElementTransitions.SharedElementProvider {

    /**
     * Argument keys written by newInstanceWithOptions and read back in onCreate; IS_COLLAPSED is a
     * saved-state key rather than an argument.
     */
    private static final String ARG_IMAGES = "images";
    private static final String ARG_KEEP_PORTRAIT_IMAGES = "keep_portrait_images";
    private static final String ARG_HEADER_TITLE = "header_title";
    private static final String ARG_HEADER_SUBTITLE = "header_subtitle";
    private static final String ARG_TEXT_ALIGNMENT = "text_alignment";
    private static final String ARG_IS_COLLAPSIBLE = "is_collapsible";
    private static final String IS_COLLAPSED = "is_collapsed";

    /**
     * View references are filled in onCreateView; setCollapsed and getSharedElements use them, so
     * they are null before the view exists.
     */
    public RecyclerView recyclerView;
    /**
     * Stays null while a collapsible slider is collapsed, because the adapter is only created when
     * the list is shown; getSharedElements then returns an empty list.
     */
    public ImageAdapter imageAdapter;
    public boolean keepPortraitImages;
    /**
     * -1 is used when no alignment is given; it matches none of the View alignment constants, so
     * the header keeps its layout's own alignment.
     */
    public int textAlignment;
    public String headerTitle;
    public String headerSubtitle;
    public TextView subtitleText;
    public ImageView collapseArrow;
    public List<Image> images;
    public boolean isCollapsible;
    /**
     * Only consulted when isCollapsible is true; it defaults to true, so a collapsible slider
     * starts collapsed.
     */
    public boolean isCollapsed;

    /**
     * Receives image taps from ImageAdapter.onImageClicked; while it is null, taps do nothing.
     */
    @BaseFragment.Delegate
    public OnImageClickListener listener;

    public ImageSliderFragment() {
        // Required empty public constructor
    }

    /**
     * Opens the full screen viewer at the given image, sharing the matching image view of the slider.
     */
    public static void openImageViewer(BaseFragment fragment, ImageSliderFragment slider, List<Image> images, Image image) {
        // The start index is found by equality in the given list; if the image is not in it,
        // indexOf yields -1, which the viewer's factory clamps to 0. The shared elements are
        // matched by the image id inside the slider's adapter.
        fragment.getDelegate().openFragment(ImageViewerFragment.newInstanceAt(images, images.indexOf(image)), slider.getSharedElements(image.getId()));
    }

    public static ImageSliderFragment newInstance(boolean keepPortraitImages, String title, String subtitle, List<Image> images) {
        // Passes -1 so that no text alignment is applied, and false so that the slider is not
        // collapsible.
        return newInstanceWithOptions(keepPortraitImages, title, subtitle, images, -1, false);
    }

    public static ImageSliderFragment newInstanceWithOptions(boolean keepPortraitImages, String title, String subtitle, List<Image> images, int textAlignment, boolean isCollapsible) {
        final Bundle args = new Bundle();
        args.putBoolean(ARG_KEEP_PORTRAIT_IMAGES, keepPortraitImages);
        args.putString(ARG_HEADER_TITLE, title);
        args.putString(ARG_HEADER_SUBTITLE, subtitle);
        args.putInt(ARG_TEXT_ALIGNMENT, textAlignment);
        args.putBoolean(ARG_IS_COLLAPSIBLE, isCollapsible);
        // Images are stored only when there is at least one, so an empty list and null produce the
        // same arguments.
        if (images != null && !images.isEmpty()) {
            BundleUtils.put(args, ARG_IMAGES, images);
        }

        ImageSliderFragment fragment = new ImageSliderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static ImageSliderFragment newInstanceCollapsible(boolean keepPortraitImages, String title, String subtitle, List<Image> images, boolean isCollapsible) {
        // Same as newInstanceWithOptions with the default alignment of -1.
        return newInstanceWithOptions(keepPortraitImages, title, subtitle, images, -1, isCollapsible);
    }

    @Override
    public List<Pair<View, String>> getSharedElements(Object... attachments) {
        List<Pair<View, String>> sharedElements = new ArrayList<>();
        // Only a single String attachment, taken as an image id, is understood; any other input,
        // or a call before the list and adapter exist, yields an empty list.
        if (recyclerView != null && imageAdapter != null && attachments != null && attachments.length == 1 && attachments[0] instanceof String) {
            String selectedId = (String) attachments[0];
            int index = imageAdapter.indexOfImage(selectedId);
            if (index != -1) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // findViewByPosition only returns rows that are currently laid out, so an
                    // image scrolled off screen contributes no shared element. For example, with
                    // three images visible and the id at index 5, the list stays empty.
                    View imageView = layoutManager.findViewByPosition(index);
                    if (imageView != null) {
                        imageView = imageView.findViewById(R.id.image);
                        if (imageView != null) {
                            // A view without a transition name cannot take part in the transition,
                            // so it is left out.
                            String transitionName = ViewCompat.getTransitionName(imageView);
                            if (transitionName != null) {
                                sharedElements.add(Pair.create(imageView, transitionName));
                            }
                        }
                    }
                }
            }
        }
        return sharedElements;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, every option falls back to the same default the factory methods use.
        if (getArguments() != null) {
            keepPortraitImages = getArguments().getBoolean(ARG_KEEP_PORTRAIT_IMAGES, false);
            textAlignment = getArguments().getInt(ARG_TEXT_ALIGNMENT, -1);
            headerTitle = getArguments().getString(ARG_HEADER_TITLE);
            headerSubtitle = getArguments().getString(ARG_HEADER_SUBTITLE);
            images = BundleUtils.getImages(getArguments(), ARG_IMAGES);
            isCollapsible = getArguments().getBoolean(ARG_IS_COLLAPSIBLE, false);
        } else {
            keepPortraitImages = false;
            textAlignment = -1;
            headerTitle = null;
            headerSubtitle = null;
            isCollapsible = false;
            images = null;
        }
        // The collapsed state is restored across recreation; a fresh fragment starts collapsed.
        if (savedInstanceState != null) {
            isCollapsed = savedInstanceState.getBoolean(IS_COLLAPSED, true);
        } else {
            isCollapsed = true;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // LayoutHolder wraps the inflated view and looks up its children by id.
        final LayoutHolder layoutHolder = LayoutHolder.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_image_slider, inflater, container);

        final ViewGroup headerLayout = layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_layout);

        final TextView headerTitle = layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_text_title);
        subtitleText = layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_text_subtitle);
        final LinearLayout headerTitleLayout = layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_text_title_layout);
        collapseArrow = layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.collapse_image_arrow);
        final View headerButton = layoutHolder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_button);

        recyclerView = layoutHolder.findView(com.zendelix.skyline.R.id.recycler_view);
        // The header button from the layout is never shown by this fragment.
        headerButton.setVisibility(View.GONE);

        // These helpers hide the text view when there is no text, and the header check below
        // relies on that.
        TextViewHelper.setTextOrHide(headerTitle, this.headerTitle);
        TextViewHelper.setHtmlTextOrHide(subtitleText, headerSubtitle);
        // Assign text alignment
        if (textAlignment == View.TEXT_ALIGNMENT_CENTER || textAlignment == View.TEXT_ALIGNMENT_TEXT_END ||
                textAlignment == View.TEXT_ALIGNMENT_TEXT_START || textAlignment == View.TEXT_ALIGNMENT_VIEW_END ||
                textAlignment == View.TEXT_ALIGNMENT_VIEW_START) {

            // Only the five listed constants are applied, so -1 or any other value leaves the
            // layout's own alignment in place.
            headerTitle.setTextAlignment(textAlignment);
            subtitleText.setTextAlignment(textAlignment);
        }

        // Make header disappear if no title nor subtitle data are present
        if (headerTitle.getVisibility() == View.GONE && subtitleText.getVisibility() == View.GONE) {
            // With no title and no subtitle, the whole header is removed and the list's top margin
            // is dropped so the images start at the top. The cast assumes the list's parent uses
            // margin layout params.
            headerLayout.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            params.topMargin = 0;
            recyclerView.setLayoutParams(params);
        }

        // A collapsible slider leaves list setup to setCollapsed, which only builds the adapter
        // when expanded; the title row becomes the toggle.
        if (isCollapsible) {
            collapseArrow.setVisibility(View.VISIBLE);
            setCollapsed(isCollapsed);
            headerTitleLayout.setOnClickListener(v -> onHeaderClick(v));
        } else {
            collapseArrow.setVisibility(View.GONE);
            // A fixed slider builds its list once; without images the list is hidden and
            // imageAdapter stays null.
            if (images != null && !images.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                imageAdapter = new ImageAdapter(OAGlide.with(this), images, keepPortraitImages);
                recyclerView.setAdapter(imageAdapter);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }

        // Snapping makes the list stop on one image at a time, like a pager; the helper is
        // attached even when the list is hidden.
        new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(recyclerView);

        return layoutHolder.getView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate, so the collapse state survives rotation and process recreation.
        outState.putBoolean(IS_COLLAPSED, isCollapsed);
        super.onSaveInstanceState(outState);
    }

    private void onHeaderClick(View v) {
        // Each header tap flips the current state.
        setCollapsed(!isCollapsed);
    }

    /**
     * Needs the views from onCreateView, so it must not run before the view exists. Over 500 ms,
     * the arrow rotates to 0 degrees when collapsed and to 180 when expanded.
     */
    public final void setCollapsed(boolean collapsed) {
        collapseArrow.animate()
                .rotation(collapsed ? 0 : 180)
                .setDuration(500L)
                .setInterpolator(new LinearInterpolator())
                .start();

        // Collapsing hides both the subtitle and the list but leaves the current adapter in place.
        if (collapsed) {
            subtitleText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            subtitleText.setVisibility(View.VISIBLE);
            // The subtitle is made visible first, and the helper hides it again if there is no
            // subtitle text.
            TextViewHelper.setHtmlTextOrHide(subtitleText, headerSubtitle);

            if (images != null && !images.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                // Every expand creates a new layout manager and adapter, so the list starts again
                // at its first image.
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                imageAdapter = new ImageAdapter(OAGlide.with(this), images, keepPortraitImages);
                recyclerView.setAdapter(imageAdapter);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }

        // Stored last, after the views show the new state, so onSaveInstanceState saves what is on
        // screen.
        isCollapsed = collapsed;
    }

    // Auxiliary classes -----------------------------------------------------

    public interface OnImageClickListener {

        /**
         * images is the adapter's own list, so the index of image in it matches the position shown
         * in the slider.
         */
        void onImageClick(ImageSliderFragment fragment, List<Image> images, Image image);

    }

    /**
     * Holds the image view and the video badge view of one list row.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {

        public final ImageView imageView;
        public final ImageView videoIconView;

        public ImageViewHolder(FrameLayout layout) {
            super(layout);

            imageView = layout.findViewById(R.id.image);
            // Each image view is given full screen height by LayoutHelper.
            LayoutHelper.setFullScreenHeight(imageView);

            videoIconView = layout.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.video_icon);
        }

        public static ImageView getImageView(ImageViewHolder viewHolder) {
            return viewHolder.imageView;
        }

        public static ImageView getVideoIconView(ImageViewHolder viewHolder) {
            return viewHolder.videoIconView;
        }
    }

    /**
     * The adapter is non-static so that onImageClicked can reach the fragment's listener. Its list
     * is fixed at construction, so showing another list takes a new adapter, as setCollapsed does.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {

        public final GlideRequests glide;
        public final List<Image> images;
        public final boolean keepPortraitImages;

        public ImageAdapter(GlideRequests glide, List<Image> images, boolean keepPortraitImages) {
            this.glide = glide;
            // The adapter keeps the list returned by CollectionUtils.safeCopy and never modifies
            // it afterwards.
            this.images = CollectionUtils.safeCopy(images);
            this.keepPortraitImages = keepPortraitImages;
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row layout must have a FrameLayout root, because the holder constructor takes
            // one.
            final FrameLayout layout = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_image_slider_item, parent, false);

            return new ImageViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            final ImageView imageView = ImageViewHolder.getImageView(holder);
            final Image image = images.get(position);

            // With keepPortraitImages, the load request gets
            // ImageHelper.KeepPortraitTransformation before going into the view; otherwise the
            // snippet is loaded unchanged.
            if (keepPortraitImages) {
                ImageHelper.loadSnippetMax(glide, image)
                        .transform(new ImageHelper.KeepPortraitTransformation(imageView.getContext()))
                        .into(imageView);
            } else {
                ImageHelper.loadSnippetMax(glide, image)
                        .into(imageView);
            }
            // The click listener is set on every bind because holders are reused for other
            // positions.
            holder.itemView.setOnClickListener(v -> onImageClicked(image, v));

            final String youtubeId = image.getVideoInfo() != null ? image.getVideoInfo().getYoutubeId() : null;
            // The badge is set to GONE explicitly; otherwise a recycled row that showed a video
            // could keep it. Only images with a YouTube id count as video here.
            if (youtubeId != null) {
                ImageViewHolder.getVideoIconView(holder).setVisibility(View.VISIBLE);
            } else {
                ImageViewHolder.getVideoIconView(holder).setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        /**
         * A linear scan that returns the first position whose id equals the given id, or -1 when
         * none does; getSharedElements uses it.
         */
        private int indexOfImage(String id) {
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getId().equals(id)) {
                    return i;
                }
            }

            return -1;
        }

        public final void onImageClicked(Image image, View v) {
            // Taps are dropped when no listener is delegated.
            if (listener != null) {
                listener.onImageClick(ImageSliderFragment.this, images, image);
            }
        }
    }
}

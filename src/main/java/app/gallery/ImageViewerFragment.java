/*
 * Shows a list of images full screen in a swipeable pager, with a title, caption, credits, an
 * optional edit button and an optional audio player. The factory methods turn image snippets into
 * Image objects and store them with a clamped start index; onCreate reads them back and reverses
 * both the list and the index for right-to-left layouts, so pager positions and logical positions
 * differ in that mode. The view model loads the images, onImagesLoaded installs the pager adapter
 * once, and onPageSelected then refreshes the overlays for each page. Tapping an image slides the
 * toolbar and other overlays off screen or back by translation, and these offsets are saved with
 * the logical position so recreation restores both.
 */
package app.gallery;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.modules.EditImageFragment;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.extensions.OoiUtilsKt;
import app.viewmodel.ImagesViewModel;
import app.ui.binding.LayoutHolder;
import dradezo.DradeZoView;
import dradezo.MediaSelectionListener;
import text.LocaleHolder;
import formatting.TextFormatter;
import display.DensityUtils;
import resources.DrawableUtils;
import app.snippet.TextViewHelper;

/**
 * A gallery for browsing through images in full screen.
 */
public class ImageViewerFragment extends ToolbarFragment
        implements ViewPager.OnPageChangeListener, MediaSelectionListener {

    /**
     * ARG_ keys are fragment arguments, START_INDEX serves both as an argument and as a
     * saved-state key, and the TRANSLATION_ keys hold the overlay offsets in saved state.
     */
    private static final String ARG_IMAGES = "images";
    private static final String START_INDEX = "start_index";
    private static final String ARG_HIDE_INFO_BUTTON = "hide_info_button";
    private static final String ARG_HIDE_EDIT_BUTTON = "hide_edit_button";
    private static final String TRANSLATION_TOOLBAR = "translation_toolbar";
    private static final String TRANSLATION_META_LAYOUT = "translation_meta_layout";
    private static final String TRANSLATION_FAB_EDIT = "translation_fab_edit";
    private static final String TRANSLATION_INFO_LABEL = "translation_info_label";
    private static final String TRANSLATION_AUDIO_PLAYER_LAYOUT = "translation_audio_player_layout";

    public Toolbar toolbar;

    public ViewGroup metaLayout;
    public ViewGroup dradeZoLayout;
    public ImageView contentTypeImage;
    public ImageView infoButton;
    public TextView titleText;
    public TextView authorText;
    public View editButton;
    public ViewPager viewPager;
    public ImagePagerAdapter pagerAdapter;
    public DradeZoView dradeZoPlayer;
    /**
     * Holds a pager position after onCreate, but onPageSelected overwrites it with the logical
     * position of the current image.
     */
    public int startIndex;
    /**
     * In right-to-left layouts this list is reversed relative to the arguments, so its order
     * matches the pager.
     */
    public List<Image> images;
    public ImagesViewModel viewModel;
    /**
     * Current translationY of each overlay in pixels, where all zero means the overlays are shown;
     * animateOverlays sets them, and they are saved and restored with the fragment state.
     */
    public int toolbarTranslationY;
    public int metaTranslationY;
    public int editTranslationY;
    public int infoTranslationY;
    public int audioTranslationY;
    public boolean isRightToLeft;
    /**
     * Set by onImagesLoaded just before the first onPageSelected, so that report does not bring
     * back overlays that were restored as hidden.
     */
    private boolean initialPageReport;

    public ImageViewerFragment() {
        // Required empty public constructor
    }

    public static <T extends ImageSnippet> ImageViewerFragment newInstance(List<T> snippets) {
        // Starts at the first image with the info button shown.
        return newInstanceAt(snippets, 0, false);
    }

    public static <T extends ImageSnippet> ImageViewerFragment newInstanceAt(List<T> snippets, int startIndex) {
        return newInstanceAt(snippets, startIndex, false);
    }

    public static <T extends ImageSnippet> ImageViewerFragment newInstanceAt(List<T> snippets, int startIndex, boolean hideInfoBtn) {
        return newInstanceWithOptions(snippets, startIndex, hideInfoBtn, false);
    }

    public static <T extends ImageSnippet> ImageViewerFragment newInstanceWithOptions(List<T> snippets, int startIndex, boolean hideInfoBtn, boolean hideEditBtn) {

        final Bundle args = new Bundle();
        final List<Image> list = new ArrayList<>();
        // Each snippet is turned into a full Image through its builder so the list can be put in
        // the bundle.
        for (T s : snippets) {
            list.add(new Image.Builder(s).build());
        }

        // Only accept valid indexes
        startIndex = Math.min(Math.max(0, startIndex), snippets.size() - 1);
        // The index has been clamped into the list, so 7 with three snippets becomes 2 and -1
        // becomes 0. BundleUtils.put returns the bundle, which lets the index be added in the same
        // chain.
        BundleUtils.put(args, ARG_IMAGES, list).putInt(START_INDEX, startIndex);
        args.putBoolean(ARG_HIDE_INFO_BUTTON, hideInfoBtn);
        args.putBoolean(ARG_HIDE_EDIT_BUTTON, hideEditBtn);

        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates a new image viewer.
     *
     * @param <T>           can be any kind of ImageSnippet
     * @param hideInfoIcons if the info button should be hidden
     * @return the new fragment instance
     */
    public static <T extends ImageSnippet> ImageViewerFragment newInstanceWithInfoButton(List<T> snippets, boolean hideInfoIcons) {
        // Always starts at the first image, with the edit button left to the per-image checks.
        return newInstanceAt(snippets, 0, hideInfoIcons);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from a resource, so the pager order follows the layout direction of the current
        // configuration.
        isRightToLeft = getResources().getBoolean(com.zendelix.navigation.R.bool.is_right_to_left);

        viewModel = new ViewModelProvider(this).get(ImagesViewModel.class);

        // The images argument is required; without it the fragment fails immediately.
        if (getArguments() == null || !getArguments().containsKey(ARG_IMAGES)) {
            throw new RuntimeException("Can't be started without images parameter");
        }

        // After recreation, the saved logical position and overlay offsets take precedence over
        // the arguments.
        if (savedInstanceState != null) {
            startIndex = savedInstanceState.getInt(START_INDEX);
            toolbarTranslationY = savedInstanceState.getInt(TRANSLATION_TOOLBAR, 0);
            metaTranslationY = savedInstanceState.getInt(TRANSLATION_META_LAYOUT, 0);
            editTranslationY = savedInstanceState.getInt(TRANSLATION_FAB_EDIT, 0);
            infoTranslationY = savedInstanceState.getInt(TRANSLATION_INFO_LABEL, 0);
            audioTranslationY = savedInstanceState.getInt(TRANSLATION_AUDIO_PLAYER_LAYOUT, 0);
        } else {
            startIndex = getArguments().getInt(START_INDEX, 0);
            toolbarTranslationY = 0;
            metaTranslationY = 0;
            editTranslationY = 0;
            infoTranslationY = 0;
            audioTranslationY = 0;
        }

        images = BundleUtils.getImages(getArguments(), ARG_IMAGES);
        if (isRightToLeft) {
            // Reversing makes the pager read right to left, and the start index is mirrored to
            // match: for five images, logical index 1 becomes pager position 3.
            Collections.reverse(images);
            startIndex = images.size() - 1 - startIndex;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_image_fullscreen, inflater, container);

        toolbar = layoutHolder.findView(R.id.toolbar);
        // Saved translations are applied immediately, so overlays that were hidden before
        // recreation stay hidden.
        toolbar.setTranslationY(toolbarTranslationY);
        toolbar.setNavigationOnClickListener(v -> onNavigateUpClick(v));

        metaLayout = layoutHolder.findView(R.id.meta_layout);
        metaLayout.setTranslationY(metaTranslationY);

        contentTypeImage = layoutHolder.findView(R.id.content_type_image);

        infoButton = layoutHolder.findView(R.id.info_label);
        // The info button is shown unless the caller asked to hide it.
        if (getArguments() != null && getArguments().getBoolean(ARG_HIDE_INFO_BUTTON, false)) {
            infoButton.setVisibility(View.GONE);
        } else {
            infoButton.setVisibility(View.VISIBLE);
        }
        infoButton.setTranslationY(infoTranslationY);

        editButton = layoutHolder.findView(R.id.fab_edit);
        // Starts hidden; onPageSelected decides for each image whether it may be shown.
        editButton.setVisibility(View.GONE);
        editButton.setTranslationY(editTranslationY);

        titleText = layoutHolder.findView(R.id.text_title);
        authorText = layoutHolder.findView(R.id.text_author);

        viewPager = layoutHolder.findView(R.id.view_pager);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);

        // Taps on a page call onImageToggled, which shows or hides the overlays.
        pagerAdapter = new ImagePagerAdapter(this);
        pagerAdapter.setListener((image, clicked) -> onImageToggled(image, clicked));

        // Must be found before setupDradeZo, which looks up the player controls inside this
        // layout.
        dradeZoLayout = layoutHolder.findView(R.id.audio_guide_layout);
        dradeZoLayout.setVisibility(View.GONE);
        setupDradeZo();

        markInsetsHandled(viewPager);

        return layoutHolder.getView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Load images for the list given by the bundle
        viewModel.loadImages(images).observe(getLifecycleOwner(), list -> onImagesLoaded(list));
    }

    /**
     * In right-to-left mode the pager item is mirrored back before saving, so with five images
     * item 0 is saved as logical index 4, and onCreate mirrors it again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the logical position, or 0 if the view was never created.
        outState.putInt(START_INDEX, viewPager != null
                ? (isRightToLeft ? images.size() - 1 - viewPager.getCurrentItem() : viewPager.getCurrentItem()) : 0);
        // The overlay offsets are saved so that hidden overlays stay hidden after recreation.
        outState.putInt(TRANSLATION_TOOLBAR, toolbarTranslationY);
        outState.putInt(TRANSLATION_META_LAYOUT, metaTranslationY);
        outState.putInt(TRANSLATION_AUDIO_PLAYER_LAYOUT, audioTranslationY);
        outState.putInt(TRANSLATION_FAB_EDIT, editTranslationY);
        outState.putInt(TRANSLATION_INFO_LABEL, infoTranslationY);

        super.onSaveInstanceState(outState);
    }

    // OnPageChangeListener interface ----------------------------------------------------------

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * The scroll callbacks are required by the interface but unused; only onPageSelected reacts to
     * paging.
     */
    @Override
    public void onPageScrollStateChanged(int state) {}

    // Auxiliary methods -----------------------------------------------------------------------

    /**
     * Fetches an image with a specific ID from the arguments and returns its
     * index in the array. If no image was found, returns -1.
     */
    public final int indexOfImage(String id) {
        // Reads the unreversed argument list, so the returned index is the logical one even in
        // right-to-left mode; scrollToImageId mirrors it for the pager.
        if (getArguments() != null) {
            List<Image> images = BundleUtils.getImages(getArguments(), ARG_IMAGES);
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).getId().equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean isChromeHidden() {
        // Hidden when either the toolbar or the meta layout is offset; every other offset is
        // always changed together with these two.
        return toolbarTranslationY != 0 || metaTranslationY != 0;
    }

    /**
     * Animates the toolbar and FAB, revealing or hiding them. It sets a translation
     * so they move out or in from/to the top of the screen.
     */
    private void animateOverlays() {
        if (!isChromeHidden()) {
            // Uses measured heights, so the offsets are only real after layout. The toolbar moves
            // up by its height and the info label further above it, while the meta layout moves
            // down by its height and the audio player and edit button further below it. For a 56
            // px toolbar and a 24 px info label, the info label moves by -80 px.
            toolbarTranslationY = -toolbar.getMeasuredHeight();

            metaTranslationY = metaLayout.getMeasuredHeight();
            audioTranslationY = metaTranslationY + dradeZoLayout.getMeasuredHeight();

            // 16 dp, converted to pixels for the screen density, is added on top of the two
            // heights.
            editTranslationY = metaTranslationY + editButton.getMeasuredHeight() + DensityUtils.dpToPx(requireContext(), 16f);
            infoTranslationY = toolbarTranslationY - infoButton.getMeasuredHeight();
        } else {
            // Showing resets every offset to zero, which is the layout position.
            toolbarTranslationY = 0;
            metaTranslationY = 0;
            editTranslationY = 0;
            infoTranslationY = 0;
            audioTranslationY = 0;
        }

        // All five overlays animate together so they stay in step.
        toolbar.animate().translationY(toolbarTranslationY).start();
        metaLayout.animate().translationY(metaTranslationY).start();
        dradeZoLayout.animate().translationY(audioTranslationY).start();
        editButton.animate().translationY(editTranslationY).start();
        infoButton.animate().translationY(infoTranslationY).start();
    }

    /**
     * Sets up the current fragment with the new image which became active. It changes
     * the fragment title, updates the gui and sets the hidden state for a fullscreen experience.
     *
     * @param position the position of the active view in the {@link ViewPager}.
     */
    @Override
    public void onPageSelected(int position) {
        // getImage takes the pager position, which already matches the reversed list.
        Image clickedImage = pagerAdapter.getImage(position);

        // In right-to-left mode the pager position is mirrored into the logical one, so with four
        // images pager position 0 is logical position 3.
        int currentPosition = isRightToLeft ? pagerAdapter.getCount() - position - 1 : position;

        final int contentResId;
        // A valid video gets the video icon; anything else, including a missing image, gets the
        // image icon.
        if (clickedImage != null && clickedImage.getVideoInfo() != null && clickedImage.getVideoInfo().isValid()) {
            contentResId = R.drawable.ic_video_white_16dp;
        } else {
            contentResId = R.drawable.ic_image_white_16dp;
        }
        contentTypeImage.setImageDrawable(DrawableUtils.getDrawable(requireContext(), contentResId));

        // The adapter is told the logical position of the active item.
        pagerAdapter.updateActiveItem(currentPosition);

        // Changing the page brings hidden overlays back; the initial page report keeps them hidden.
        if (isChromeHidden() && !initialPageReport) {
            animateOverlays();
        }
        // Only the first report after installing the adapter is skipped.
        initialPageReport = false;

        // startIndex now holds the logical position, which getStartIndex returns.
        startIndex = currentPosition;
        // The title starts as the 1-based current number and the total, both formatted for the
        // default locale; the caption is appended further down.
        titleText.setText(TextFormatter.from(requireContext(), com.zendelix.navigation.R.string.rate_first_second)
                .withFirst(LocaleHolder.getInstance().formatNumber(Locale.getDefault(), currentPosition + 1))
                .withSecond(LocaleHolder.getInstance().formatNumber(Locale.getDefault(), pagerAdapter.getCount()))
                .format());

        if (clickedImage != null) {
            // The info listener captures this page's image.
            infoButton.setOnClickListener(v -> onInfoClick(clickedImage, v));
        }

        // The hide argument overrides both edit cases below.
        boolean shouldHideEditBtn = getArguments() != null && getArguments().getBoolean(ARG_HIDE_EDIT_BUTTON, false);

        // Owned content can be edited without further checks; otherwise the edit button also needs
        // the enabling bool resource, metadata and the UPDATE permission.
        if (!shouldHideEditBtn && clickedImage != null && RepositoryManager.instance(getContext())
                .utils()
                .isOwnedContent(clickedImage)) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(v -> onOwnedEditClick(clickedImage, v));
        } else if (!shouldHideEditBtn
                && getResources().getBoolean(com.zendelix.navigation.R.bool.dms__enabled)
                && clickedImage != null
                && clickedImage.getMeta() != null
                && clickedImage.getMeta().getPermissions().contains(Permission.UPDATE)) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(v -> onPermittedEditClick(clickedImage, v));
        } else {
            editButton.setVisibility(View.GONE);
        }

        // Update image caption
        final String caption = clickedImage != null ? clickedImage.getTitle() : null;
        // The caption follows the count after a colon; an empty or missing title adds nothing.
        if (caption != null && !caption.isEmpty()) {
            titleText.append(": " + caption);
        }

        // Image credits
        final List<String> authors = new ArrayList<>();
        // Credits collect the author name, the short license and the source name, in that order,
        // each only when present.
        if (clickedImage != null && clickedImage.getMeta() != null && clickedImage.getMeta().getAuthor() != null) {
            authors.add(clickedImage.getMeta().getAuthor().getName());
        }
        if (clickedImage != null && clickedImage.getMeta() != null && clickedImage.getMeta().getLicense() != null
                && clickedImage.getMeta().getLicense().getShort() != null) {
            authors.add(clickedImage.getMeta().getLicense().getShort());
        }
        if (clickedImage != null && clickedImage.getMeta() != null && clickedImage.getMeta().getSource() != null) {
            authors.add(clickedImage.getMeta().getSource().getName());
        }

        if (authors.size() > 0) {
            // The entries are joined with commas and put after the prefix string that
            // findCreditPrefixResId picks for this image.
            final String credits = TextUtils.join(", ", authors);
            final String creditString = TextFormatter.from(requireContext(), OoiUtilsKt.findCreditPrefixResId(clickedImage)).withValue(credits)
                    .format();
            // INVISIBLE rather than GONE keeps the author line's space in the layout, both when
            // there are no credits and when setHtmlText returns false.
            if (TextViewHelper.setHtmlText(authorText, creditString)) {
                authorText.setVisibility(View.VISIBLE);
            } else {
                authorText.setVisibility(View.INVISIBLE);
            }
        } else {
            authorText.setVisibility(View.INVISIBLE);
        }

        // Create content description for metaLayout
        // 1. "Image"
        String accessibilityText = getContext().getString(com.zendelix.navigation.R.string.image)
                + " "
                // 2. "current image"
                + TextFormatter.from(requireContext(), com.zendelix.navigation.R.string.accessibility_x_outof_y)
                .withFirst(LocaleHolder.getInstance().formatNumber(Locale.getDefault(), currentPosition + 1))
                .withSecond(LocaleHolder.getInstance().formatNumber(Locale.getDefault(), pagerAdapter.getCount()))
                .format();

        // 3. If available, caption, author, license and source
        if (caption != null) {
            // Unlike the title, this appends an empty caption as well, since only null is
            // excluded.
            accessibilityText += " " + caption;
        }
        if (authors.size() > 0) {
            accessibilityText += " " +
                    TextFormatter.from(requireContext(), OoiUtilsKt.findCreditPrefixResId(clickedImage))
                            .withValue(TextUtils.join(", ", authors))
                            .format();
        }
        // The meta layout gets one description built from the count, the caption and the credits,
        // for accessibility services.
        metaLayout.setContentDescription(accessibilityText);

        // The player only exists when setupDradeZo found at least one image with valid audio.
        if (clickedImage != null && clickedImage.getAudioInfo() != null && clickedImage.getAudioInfo().isValid()) {
            dradeZoLayout.setVisibility(View.VISIBLE);
            // The player received the images with valid audio in setupDradeZo, and it is pointed
            // at this image by its id.
            dradeZoPlayer.playLocalMedia(clickedImage.getId(), false);
        } else {
            dradeZoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles clicks on the up arrow in the top left.
     */
    private void onNavigateUpClick(View view) {
        // Leaves the viewer through the delegate.
        getDelegate().navigateUp();
    }

    /**
     * Called when a newly loaded / changed list of images is passed to this view.
     */
    public final void onImagesLoaded(List<Image> images) {
        // Set up the pager adapter with the correct images
        pagerAdapter.setImages(images);

        // Only the first delivery installs the adapter and jumps to the start page.
        if (viewPager.getAdapter() == null) {
            // Setup the pager when the adapter is not set yet.
            initialPageReport = true;
            viewPager.setAdapter(pagerAdapter);
            // startIndex is still the pager position from onCreate here. The page change listener
            // is added only after this jump, so the first page is reported once, by the explicit
            // onPageSelected call.
            viewPager.setCurrentItem(startIndex, true);

            // onPageSelected needs a laid-out pager with measured views, so before layout it is
            // deferred to LayoutListener, which runs it after the first global layout and then
            // removes itself.
            if (viewPager.isLaidOut()) {
                viewPager.addOnPageChangeListener(this);
                onPageSelected(startIndex);
            } else {
                viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
            }
        }
    }

    public final void onImageToggled(Image image, boolean clicked) {
        // Every tap toggles the overlays; neither argument is used.
        animateOverlays();
    }

    /**
     * Static accessors used by LayoutListener.
     */
    public static ViewPager getViewPager(ImageViewerFragment fragment) {
        return fragment.viewPager;
    }

    public static int getStartIndex(ImageViewerFragment fragment) {
        return fragment.startIndex;
    }

    public final void onInfoClick(Image image, View v) {
        final ImageInfoDialog dialog = ImageInfoDialog.newInstance(image);
        showDialogIfAbsent(dialog, null);
    }

    /**
     * Both edit paths open the same editor; they differ only in which check in onPageSelected
     * allowed the button.
     */
    public final void onOwnedEditClick(Image image, View view) {
        getDelegate().openFragment(EditImageFragment.newInstance(image), null);
    }

    public final void onPermittedEditClick(Image image, View view) {
        getDelegate().openFragment(EditImageFragment.newInstance(image), null);
    }

    public final void setupDradeZo() {
        // Without images, no player is created and dradeZoPlayer stays null.
        if (images == null || images.isEmpty()) return;

        final List<Image> listedImages = new ArrayList<>();
        for (Image image : images) {
            // Only images with valid audio are listed, each once as judged by contains; in
            // right-to-left mode the order follows the reversed list.
            if (image.getAudioInfo() == null || !image.getAudioInfo().isValid() || listedImages.contains(image)) continue;
            listedImages.add(image);
        }

        ConstraintLayout controlView = dradeZoLayout.findViewById(R.id.audio_guide_control_view);
        // If the layout has no control view or no image has audio, the player stays null;
        // onPageSelected only uses it for images with valid audio, which cannot occur in that
        // case.
        if (controlView == null || listedImages.size() <= 0) return;

        // The player is built on the control view, limited to local media, and reports selections
        // back through onMediaSelected.
        dradeZoPlayer = new DradeZoView(requireContext(), controlView, DradeZoView.PlayerType.LOCAL_ONLY, true);
        dradeZoPlayer.showLocalAudios(listedImages);
        dradeZoPlayer.setListener(this);
        // Applies the saved offset so the player lines up with the other overlays after
        // recreation.
        dradeZoLayout.setTranslationY(audioTranslationY);
    }

    public final void scrollToImageId(String id) {
        int index = indexOfImage(id);
        if (index > -1) {
            // The logical index from the arguments is mirrored in right-to-left mode, so with five
            // images index 1 becomes pager item 3.
            viewPager.setCurrentItem(isRightToLeft ? images.size() - 1 - index : index, true);
        }
    }

    @Override
    public void onMediaSelected(@Nullable String id) {
        // A selection without an id is ignored; otherwise the pager follows the player to that
        // image.
        if (id == null) return;
        scrollToImageId(id);
    }
}

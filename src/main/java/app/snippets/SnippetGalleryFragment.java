/*
 * Fragment that shows a header (title, subtitle, header button), a child SnippetListFragment and
 * an optional large button, all configured through the arguments bundle. Builder.buildArguments
 * starts from the list options bundle and adds the header keys. onCreateView reads the same string
 * keys back, so a key renamed on one side falls back to its default on the other. onCreateView
 * also finds or creates the child list, which setSnippets and refresh use afterwards. Events from
 * the child list return through the four implemented listener interfaces and go on to the matching
 * delegate fields when set, while header and large button clicks go to HeaderListener; with
 * auto-hide on, an empty list hides the whole fragment view.
 */
package app.snippets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.extensions.FragmentTransactionKt;
import app.overlay.PagerData;
import app.ui.binding.LayoutHolder;

import com.zendelix.navigation.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.StandardButton;

import display.DensityUtils;
import formatting.TextFormatter;
import app.snippet.TextViewHelper;

import java.util.List;

public class SnippetGalleryFragment extends BaseFragment implements
        SnippetListFragment.ItemsLoadedListener,
        SnippetListFragment.ItemClickListener,
        SnippetListFragment.ItemScrollListener,
        SnippetListFragment.FooterActionListener {

    /**
     * Stays null until onCreateView has found or added the child list. setSnippets and refresh do
     * nothing while it is null.
     */
    public SnippetListFragment snippetList;

    /**
     * Bound in onCreateView and reused by onItemsLoaded to show the result count.
     */
    public TextView subtitleView;

    /**
     * Reset to false on every onCreateView, then read from the arguments.
     */
    public boolean showCountAsSubtitle;

    /**
     * Read from the arguments only in onCreateView. It is false until then, so updateVisibility
     * changes nothing before the view exists.
     */
    public boolean autoHideIfEmpty;

    public boolean headerWithoutPadding;

    /**
     * Each delegate below is optional; the forwarding methods check for null and drop the event
     * when none is set.
     */
    @BaseFragment.Delegate
    public SnippetListFragment.ItemsLoadedListener snippetsLoadedListener;

    @BaseFragment.Delegate
    public SnippetListFragment.ItemClickListener snippetClickListener;

    /**
     * Receives the onItemVisible calls from the child list.
     */
    @BaseFragment.Delegate
    public SnippetListFragment.ItemScrollListener snippetLongClickListener;

    /**
     * Receives the child list's footer actions.
     */
    @BaseFragment.Delegate
    public SnippetListFragment.FooterActionListener snippetListReadyListener;

    @BaseFragment.Delegate
    public HeaderListener headerListener;

    public static Builder createBuilder() {
        return new Builder();
    }

    @Override
    public void onFooterAction(SnippetListFragment snippetList) {
        if (snippetListReadyListener != null) {
            snippetListReadyListener.onFooterAction(snippetList);
        }
    }

    private void onHeaderButtonClick(View view) {
        if (headerListener != null) {
            headerListener.onHeaderButtonClick(this);
        }
    }

    private void onLargeButtonClick(View button) {
        if (headerListener != null) {
            headerListener.onLargeButtonClick(this);
        }
    }

    /**
     * Returns true only when it has just hidden the view, which needs auto-hide on, a view present
     * and a non-null empty list. Any other list, including null, makes the view visible again and
     * returns false; with auto-hide off nothing changes. Example: with auto-hide on, an empty list
     * gives GONE and true, and a list of two gives VISIBLE and false.
     */
    public final boolean updateVisibility(List<OoiSnippet> snippets) {
        if (autoHideIfEmpty) {
            View view = getView();
            if (view != null) {
                if (snippets != null && snippets.isEmpty()) {
                    view.setVisibility(View.GONE);
                    return true;
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }

        return false;
    }

    public void setSnippets(List<OoiSnippet> snippets) {
        // only if the snippet list is available AND this fragment was not hidden for being empty
        if (snippetList != null && !updateVisibility(snippets) && snippets != null) {
            // -1, also used when there are no arguments, means no limit.
            int maxVisibleCount = getArguments() != null ? getArguments().getInt("max_visible_count", -1) : -1;
            if (maxVisibleCount != -1) {
                // Example: a limit of 3 with 5 snippets passes a subList view of the first 3, and
                // a limit of 10 with 5 passes all 5. A limit below -1 would make subList throw, so
                // the limit must be -1 or at least 0.
                snippetList.onItemsUpdated(snippets.subList(0, Math.min(maxVisibleCount, snippets.size())));
            } else {
                snippetList.onItemsUpdated(snippets);
            }
        }
    }

    public void refresh() {
        if (snippetList != null) {
            snippetList.reload();
        }
    }

    @Override
    public void onItemClick(SnippetListFragment fragment, OoiSnippet snippet) {
        if (snippetClickListener != null) {
            snippetClickListener.onItemClick(fragment, snippet);
        }
    }

    @Override
    public void onItemVisible(SnippetListFragment snippetListFragment, OoiSnippet snippet, int position) {
        if (snippetLongClickListener != null) {
            snippetLongClickListener.onItemVisible(snippetListFragment, snippet, position);
        }
    }

    @Override
    public void onItemsLoaded(SnippetListFragment fragment, PagerData<OoiSnippet> result) {
        // Visibility follows the full loaded list. getAllElements must give a non-null list,
        // because its size is read below when the count is shown.
        updateVisibility(result.getAllElements());

        if (showCountAsSubtitle && subtitleView != null) {
            // Replaces any subtitle text set from the arguments.
            subtitleView.setText(
                    TextFormatter.plural(requireContext(), R.plurals.results_quantity, result.getAllElements().size()).format());
            subtitleView.setVisibility(View.VISIBLE);
        }

        if (snippetsLoadedListener != null) {
            snippetsLoadedListener.onItemsLoaded(fragment, result);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_ooi_snippets_gallery, inflater, container);

        ViewGroup headerLayout = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_layout);
        TextView title = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_text_title);
        subtitleView = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_text_subtitle);
        TextView headerButton = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_button);
        View largeButtonContainer = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.large_button_container);
        StandardButton largeButton = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.large_button);

        // These defaults apply when there are no arguments at all. When arguments exist but lack a
        // key, the getters' own defaults apply instead, and these differ for the large header
        // padding: true without arguments, but false with arguments that omit it.
        showCountAsSubtitle = false;
        headerWithoutPadding = false;
        int titleIconDrawable = 0;
        String titleString = null;
        String subTitleString = null;
        boolean showHeaderButton = true;
        int showAllButtonTextResId = 0;
        boolean largePadding = true;
        int backgroundColor = 0;
        String largeButtonText = null;
        boolean headerVisible = true;
        boolean largeButtonEnabled = true;

        if (getArguments() != null) {
            titleString = getArguments().getString("header_title");
            titleIconDrawable = getArguments().getInt("title_icon_res_id", 0);
            subTitleString = getArguments().getString("header_subtitle");
            showCountAsSubtitle = getArguments().getBoolean("show_count_as_subtitle", false);
            showHeaderButton = getArguments().getBoolean("header_show_button", true);
            showAllButtonTextResId = getArguments().getInt("show_all_button_text_res_id", 0);
            autoHideIfEmpty = getArguments().getBoolean("auto_hide_if_empty", false);
            largePadding = getArguments().getBoolean("use_large_header_padding", false);
            backgroundColor = getArguments().getInt("background_color_res_id", 0);

            // A non-zero string resource id takes precedence over the plain large_button_text
            // value.
            int largeButtonTextResId = getArguments().getInt("large_button_text_res_id", 0);
            if (largeButtonTextResId != 0) {
                largeButtonText = getString(largeButtonTextResId);
            } else {
                largeButtonText = getArguments().getString("large_button_text", null);
            }

            headerWithoutPadding = getArguments().getBoolean("show_header_without_padding", false);
            headerVisible = getArguments().getBoolean("header_visible", true);
            largeButtonEnabled = getArguments().getBoolean("large_button_enabled", true);
        }

        // The title's visibility after this call decides both where the subtitle goes and whether
        // the header layout is hidden.
        TextViewHelper.setTextOrHide(title, titleString);
        if (titleIconDrawable != 0) {
            title.setCompoundDrawablesRelativeWithIntrinsicBounds(titleIconDrawable, 0, 0, 0);
        }

        TextViewHelper.setHtmlTextOrHide(subtitleView, subTitleString);

        // Adds 16 dp above the title and below the subtitle, keeping their other padding.
        if (largePadding) {
            int largePaddingPx = DensityUtils.dpToPx(requireContext(), 16.0f);
            title.setPadding(title.getPaddingLeft(), largePaddingPx, title.getPaddingRight(), title.getPaddingBottom());
            subtitleView.setPadding(subtitleView.getPaddingLeft(), subtitleView.getPaddingTop(), subtitleView.getPaddingRight(), largePaddingPx);
        }

        SnippetListFragment.Builder listOptions = SnippetListFragment.newBuilder(getArguments());
        int mode = listOptions.getMode();
        // True when a max visible item count is set (not -1) or the mode is 1, 2, 10 or 11.
        // Example: no max count and mode 0 give false, so the header button is hidden even if
        // requested; no max count and mode 2 give true.
        boolean sliderOrGridMode = !(listOptions.getMaxVisibleItems() == -1 && mode != 2)
                || (mode == 1
                || mode == 10
                || mode == 11);

        if (!showHeaderButton || !sliderOrGridMode) {
            headerButton.setVisibility(View.GONE);
        } else {
            if (showAllButtonTextResId != 0) {
                headerButton.setText(showAllButtonTextResId);
            }
            headerButton.setOnClickListener(v -> onHeaderButtonClick(v));
            // The subtitle is moved below the header button only when the title is hidden. Its
            // layout params must be RelativeLayout params for this cast to succeed.
            if (title.getVisibility() == View.GONE) {
                // place header button above the subTitle
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) subtitleView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.BELOW, de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_button);
                subtitleView.setLayoutParams(layoutParams);
            }
        }

        // The large button shows only with a text and while enabled; otherwise its whole container
        // is hidden.
        if (largeButtonText != null && largeButtonEnabled) {
            largeButtonContainer.setVisibility(View.VISIBLE);
            largeButton.setOnClickListener(v -> onLargeButtonClick(v));
            largeButton.setText(largeButtonText);
        } else {
            largeButtonContainer.setVisibility(View.GONE);
        }

        // if title, subtitle and header button not visible -> hide header layout
        // A header switched off with setHeaderVisible(false) is hidden whatever it holds.
        if (!headerVisible || title.getVisibility() == View.GONE &&
                subtitleView.getVisibility() == View.GONE && headerButton.getVisibility() == View.GONE) {
            headerLayout.setVisibility(View.GONE);
        }

        // 0 keeps the layout's own background; any other value is a color resource id.
        if (backgroundColor != 0) {
            holder.getView().setBackgroundColor(androidx.core.content.ContextCompat.getColor(requireContext(), backgroundColor));
        }

        // The child list is looked up first so that a list restored after recreation is reused
        // instead of a second one being added. If none exists and canExecuteTransaction is false,
        // snippetList stays null.
        snippetList = (SnippetListFragment) getChildFragmentManager().findFragmentById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.fragment_container);
        if (snippetList == null && FragmentTransactionKt.canExecuteTransaction(this)) {
            Bundle arguments = getArguments();
            // The child is built from this fragment's own arguments, which hold its list options
            // plus the header keys.
            SnippetListFragment.Builder options = SnippetListFragment.newBuilder(arguments);
            snippetList = options.build();
            getChildFragmentManager().beginTransaction()
                    .replace(de.alpstein.alpregio.HistorischesWeserbergland.R.id.fragment_container, snippetList)
                    .commit();
        }

        // Only the start padding of the title layout is set to zero; the other sides keep their
        // values, and a layout without that view is skipped.
        if (headerWithoutPadding) {

            LinearLayout titleLayout = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.header_text_title_layout);
            if (titleLayout != null) {
                titleLayout.setPaddingRelative(
                        0,
                        titleLayout.getPaddingTop(),
                        titleLayout.getPaddingEnd(),
                        titleLayout.getPaddingBottom());
            }
        }

        return holder.getView();
    }

    public void onFooterActionPlaceholderUnused() {
    }

    /**
     * Concrete builder whose build puts buildArguments into a new fragment's arguments.
     */
    public static class Builder extends AbstractBuilder<Builder, SnippetGalleryFragment> {

        @Override
        public Builder self() {
            return this;
        }

        public SnippetGalleryFragment build() {
            SnippetGalleryFragment fragment = new SnippetGalleryFragment();
            fragment.setArguments(buildArguments());
            return fragment;
        }
    }

    /**
     * Self-typed base, so every setter returns the subclass for chaining. Values stay in these
     * fields until buildArguments writes them out.
     */
    public static abstract class AbstractBuilder<T extends AbstractBuilder<T, V>, V extends BaseFragment> {

        public String title;
        public String subtitle;
        public int titleIconResId = 0;
        public boolean showCountAsSubtitle = false;
        /**
         * Defaults to false here, while onCreateView assumes true when there are no arguments at
         * all.
         */
        public boolean showHeaderButton = false;
        public int showAllButtonTextResId = 0;
        public boolean autoHideIfEmpty = false;
        public boolean useLargeHeaderPadding = false;
        public int maxVisibleCount = -1;
        /**
         * Null means the color is resolved from the list options when arguments are built.
         */
        public Integer backgroundColorResId = null;
        public int largeButtonTextResId = 0;
        public String largeButtonText = null;
        public SnippetListFragment.Builder options = SnippetListFragment.newBuilder();
        /**
         * putBoolean unboxes this in buildArguments, so it has to be non-null there.
         */
        public Boolean showHeaderWithoutPadding = Boolean.FALSE;
        public boolean headerVisible = true;
        public boolean largeButtonEnabled = true;

        public abstract T self();

        public T setTitle(String title) {
            this.title = title;
            return self();
        }

        public T setTitleIconResId(int titleIconResId) {
            this.titleIconResId = titleIconResId;
            return self();
        }

        public T setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return self();
        }

        public T setShowCountAsSubtitle(boolean showCountAsSubtitle) {
            this.showCountAsSubtitle = showCountAsSubtitle;
            return self();
        }

        public T setShowHeaderButton(boolean showHeaderButton) {
            this.showHeaderButton = showHeaderButton;
            return self();
        }

        public T setShowAllButtonTextResId(int showAllButtonTextResId) {
            this.showAllButtonTextResId = showAllButtonTextResId;
            return self();
        }

        public T setAutoHideIfEmpty(boolean autoHideIfEmpty) {
            this.autoHideIfEmpty = autoHideIfEmpty;
            return self();
        }

        public T setUseLargeHeaderPadding(boolean largePadding) {
            this.useLargeHeaderPadding = largePadding;
            return self();
        }

        public T setMaxVisibleCount(int maxVisibleCount) {
            this.maxVisibleCount = maxVisibleCount;
            return self();
        }

        public T setBackgroundColorResId(int backgroundColorResId) {
            this.backgroundColorResId = backgroundColorResId;
            return self();
        }

        public T setLargeButtonTextResId(int largeButtonTextResId) {
            this.largeButtonTextResId = largeButtonTextResId;
            return self();
        }

        public T setLargeButtonText(String largeButtonText) {
            this.largeButtonText = largeButtonText;
            return self();
        }

        public T setOptions(SnippetListFragment.Builder options) {
            this.options = options;
            return self();
        }

        public T setShowHeaderWithoutPadding(Boolean headerWithoutPadding) {
            this.showHeaderWithoutPadding = headerWithoutPadding;
            return self();
        }

        /**
         * Whether the header (title, subtitle, header button) is shown at all; true by default,
         * and then it shows whenever one of its parts has content.
         */
        public T setHeaderVisible(boolean headerVisible) {
            this.headerVisible = headerVisible;
            return self();
        }

        /**
         * Whether the large button below the list is shown; true by default, and then it shows
         * whenever it has a text.
         */
        public T setLargeButtonEnabled(boolean largeButtonEnabled) {
            this.largeButtonEnabled = largeButtonEnabled;
            return self();
        }

        public Bundle buildArguments() {
            // Starts from the list options bundle, so header keys and list keys share one bundle
            // and must not collide.
            Bundle arguments = options.toBundle();

            arguments.putString("header_title", title);
            arguments.putInt("title_icon_res_id", titleIconResId);
            arguments.putString("header_subtitle", subtitle);
            arguments.putBoolean("show_count_as_subtitle", showCountAsSubtitle);
            arguments.putBoolean("header_show_button", showHeaderButton);
            arguments.putInt("show_all_button_text_res_id", showAllButtonTextResId);
            arguments.putInt("max_visible_count", maxVisibleCount);
            arguments.putBoolean("auto_hide_if_empty", autoHideIfEmpty);
            // The resolved color is written back into the field, so a later buildArguments on the
            // same builder reuses it without resolving again.
            if (backgroundColorResId == null) {
                backgroundColorResId = options.resolveBackgroundColor();
            }

            arguments.putInt("background_color_res_id", backgroundColorResId);
            arguments.putInt("large_button_text_res_id", largeButtonTextResId);
            arguments.putString("large_button_text", largeButtonText);
            arguments.putBoolean("use_large_header_padding", useLargeHeaderPadding);
            arguments.putBoolean("show_header_without_padding", showHeaderWithoutPadding);
            arguments.putBoolean("header_visible", headerVisible);
            arguments.putBoolean("large_button_enabled", largeButtonEnabled);

            return arguments;
        }
    }

    /**
     * Header and large button clicks reach it with the gallery fragment itself as the argument.
     */
    public interface HeaderListener {

        void onHeaderButtonClick(SnippetGalleryFragment navigationFragment);

        void onLargeButtonClick(SnippetGalleryFragment snippetGalleryFragment);
    }
}

package app.search;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zendelix.showcase.framework.BaseFragment;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

/**
 * Search bar shown in the app bar of a screen. It holds the navigation button, the search field,
 * a busy indicator and the screen's toolbar menu.
 * <p>
 * The search is "open" while the field has the focus: the suggestions belong on screen then, and
 * the toolbar menu is hidden (unless the bar was created to keep it). The bar is "expanded" while
 * the search field is shown instead of the title. Every change is reported to the
 * {@link Listener}, usually the parent fragment, together with each change of the typed text.
 */
public class SearchFragment extends BaseFragment {

    private static final String EXTRA_HINT = "hint";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BACK_BUTTON_VISIBLE = "back_button_visible";
    private static final String EXTRA_KEEP_MENU_ON_OPEN = "keep_menu_on_open";
    private static final String EXTRA_SHOW_TITLE = "show_title";

    public enum SearchAction {
        /** The navigation button was tapped while the search was not open. */
        MENU,
        /** The search field got the focus: suggestions should be shown. */
        OPEN,
        /** The search field lost the focus: suggestions should be hidden. */
        CLOSE,
        /** The search field replaced the title. */
        EXPANDED,
        /** The title replaced the search field. */
        COLLAPSED
    }

    public interface Listener {
        void onSearchAction(SearchFragment fragment, SearchAction action);

        void onQueryTextChanged(SearchFragment fragment, String text);
    }

    @BaseFragment.Delegate
    public Listener listener;

    private Toolbar toolbar;
    private View searchBar;
    private TextView titleText;
    private EditText searchText;
    private ProgressBar progressBar;

    private String title;
    private boolean backButtonVisible;
    private boolean keepMenuOnOpen;
    private boolean showTitle;

    private boolean open;
    private boolean expanded;
    private boolean busy;
    private boolean querySubmitted;
    private boolean menuHiddenApplied;

    /**
     * @param hint              hint of the empty search field
     * @param title             title shown while the bar is collapsed, may be null
     * @param backButtonVisible whether the navigation button is a back arrow instead of the menu icon
     * @param keepMenuOnOpen    whether the toolbar menu stays visible while the search is open
     * @param showTitle         whether the collapsed bar shows the title instead of the search field
     */
    public static SearchFragment newInstance(@Nullable String hint,
                                             @Nullable String title,
                                             boolean backButtonVisible,
                                             boolean keepMenuOnOpen,
                                             boolean showTitle) {
        Bundle args = new Bundle();
        args.putString(EXTRA_HINT, hint);
        args.putString(EXTRA_TITLE, title);
        args.putBoolean(EXTRA_BACK_BUTTON_VISIBLE, backButtonVisible);
        args.putBoolean(EXTRA_KEEP_MENU_ON_OPEN, keepMenuOnOpen);
        args.putBoolean(EXTRA_SHOW_TITLE, showTitle);

        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        title = args.getString(EXTRA_TITLE);
        backButtonVisible = args.getBoolean(EXTRA_BACK_BUTTON_VISIBLE, false);
        keepMenuOnOpen = args.getBoolean(EXTRA_KEEP_MENU_ON_OPEN, false);
        showTitle = args.getBoolean(EXTRA_SHOW_TITLE, false);
        // Without a title the field is always shown.
        expanded = !showTitle;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        toolbar = view.findViewById(R.id.toolbar_search);
        searchBar = view.findViewById(R.id.search_bar);
        titleText = view.findViewById(R.id.search_title);
        searchText = view.findViewById(R.id.search_text);
        progressBar = view.findViewById(R.id.search_progress);

        Bundle args = getArguments();
        searchText.setHint(args != null ? args.getString(EXTRA_HINT) : null);
        titleText.setText(title);
        titleText.setOnClickListener(v -> openSearch());

        toolbar.setNavigationOnClickListener(v -> onNavigationClicked());
        toolbar.setOnMenuItemClickListener(item -> {
            // Menu items belong to the screen that hosts the bar.
            Fragment parent = getParentFragment();
            return parent instanceof Toolbar.OnMenuItemClickListener
                   && ((Toolbar.OnMenuItemClickListener) parent).onMenuItemClick(item);
        });

        searchText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                onSearchOpened();
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typed text is new text that has not been searched for yet.
                querySubmitted = false;
                if (listener != null) {
                    listener.onQueryTextChanged(SearchFragment.this, s.toString());
                }
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                querySubmitted = true;
                hideKeyboard();
                return true;
            }
            return false;
        });

        updateNavigationIcon();
        updateViews();
        setBusy(busy);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        toolbar = null;
        searchBar = null;
        titleText = null;
        searchText = null;
        progressBar = null;
    }

    private void onNavigationClicked() {
        if (open) {
            collapseSearch();
        } else if (listener != null) {
            listener.onSearchAction(this, SearchAction.MENU);
        }
    }

    private void onSearchOpened() {
        expandSearch();
        if (!open) {
            open = true;
            updateMenuVisibility();
            notifyAction(SearchAction.OPEN);
        }
    }

    private void notifyAction(SearchAction action) {
        if (listener != null) {
            listener.onSearchAction(this, action);
        }
    }

    /**
     * Focuses the search field and shows the keyboard, which opens the search.
     */
    public void openSearch() {
        if (searchText == null) {
            return;
        }
        if (searchText.hasFocus()) {
            onSearchOpened();
        } else {
            searchText.requestFocus();
        }
        InputMethodManager inputManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Shows the search field in place of the title.
     */
    public void expandSearch() {
        if (!expanded) {
            expanded = true;
            updateViews();
            notifyAction(SearchAction.EXPANDED);
        }
    }

    /**
     * Closes the search (field loses the focus, keyboard hidden) and shows the title again where
     * the bar has one.
     */
    public void collapseSearch() {
        if (searchText != null) {
            searchText.clearFocus();
            hideKeyboard();
        }
        if (open) {
            open = false;
            updateMenuVisibility();
            notifyAction(SearchAction.CLOSE);
        }
        if (expanded && showTitle) {
            expanded = false;
            updateViews();
            notifyAction(SearchAction.COLLAPSED);
        }
    }

    /**
     * Leaves the open state without reporting it and forgets whether the query was submitted.
     */
    public void resetSearchState() {
        open = false;
        querySubmitted = false;
        if (searchText != null) {
            searchText.clearFocus();
        }
        updateMenuVisibility();
        updateViews();
    }

    /**
     * Shows the text of a query that was searched for.
     */
    public void setQueryText(@Nullable String text) {
        if (searchText != null) {
            searchText.setText(text);
            searchText.setSelection(searchText.length());
        }
        querySubmitted = text != null && !text.isEmpty();
        updateViews();
    }

    public void clearSearchText() {
        if (searchText != null) {
            searchText.setText(null);
        }
        querySubmitted = false;
        updateViews();
    }

    public boolean isQuerySubmitted() {
        return querySubmitted;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        if (progressBar != null) {
            progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        }
    }

    public void setTitle(@Nullable String title) {
        this.title = title;
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void setBackButtonVisible(boolean visible) {
        backButtonVisible = visible;
        updateNavigationIcon();
    }

    public void setSearchBarWidth(int width) {
        if (searchBar != null) {
            ViewGroup.LayoutParams params = searchBar.getLayoutParams();
            params.width = width;
            searchBar.setLayoutParams(params);
        }
    }

    // region Menu

    public void inflateToolbarMenu(@MenuRes int menuResId) {
        if (toolbar == null) {
            return;
        }
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuResId);
        menuHiddenApplied = false;
        updateMenuVisibility();
    }

    public void clearMenu() {
        if (toolbar != null) {
            toolbar.getMenu().clear();
        }
    }

    @Nullable
    public Menu getToolbarMenu() {
        return toolbar != null ? toolbar.getMenu() : null;
    }

    public boolean hasMenu() {
        return toolbar != null && toolbar.getMenu().size() > 0;
    }

    /**
     * The menu makes room for the field while the search is open.
     */
    public boolean isMenuHidden() {
        return open && !keepMenuOnOpen;
    }

    private void updateMenuVisibility() {
        if (toolbar == null) {
            return;
        }
        boolean hidden = isMenuHidden();
        // Items are only touched on a change, so items a screen hid itself stay hidden.
        if (hidden == menuHiddenApplied) {
            return;
        }
        menuHiddenApplied = hidden;
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(!hidden);
        }
    }

    // endregion

    private void updateNavigationIcon() {
        if (toolbar != null) {
            toolbar.setNavigationIcon(backButtonVisible ? R.drawable.ic_arrow_back_24dp : R.drawable.ic_menu_24dp);
        }
    }

    private void updateViews() {
        if (searchText == null) {
            return;
        }
        // A query stays readable even in a collapsed bar.
        boolean fieldVisible = expanded || searchText.length() > 0;
        searchText.setVisibility(fieldVisible ? View.VISIBLE : View.GONE);
        titleText.setVisibility(fieldVisible ? View.GONE : View.VISIBLE);
    }
}

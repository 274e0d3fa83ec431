/*
 * A horizontal search bar built in code: a back button, a weighted search field, a spinner, and
 * clear, voice and filter buttons. Each reports to one optional SearchListener. Typing toggles the
 * clear button and reports each change, and the IME search action or an Enter key event submits
 * the current text. expand and collapse move focus into or out of the field and report opening or
 * closing. A silent flag lets setQuery change the text without a change report when it is about to
 * submit.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

/**
 * A search bar: a back arrow, the search field, a progress spinner, and buttons to clear the text, search by
 * voice and open the filter. What the user does is reported to the {@link SearchListener}.
 */
public class SearchToolbar extends LinearLayout {

    /** Told what the user does in the search bar; implement the methods that fit. */
    public interface SearchListener {
        default void onBackClicked() {}
        default void onSearchOpened() {}
        default void onSearchStarted() {}
        default void onSearchFocused() {}
        default void onSearchClosed() {}
        default void onSearchCleared() {}
        default void onCollapsedChanged(boolean collapsed) {}
        default void onVoiceSearchClicked() {}
        default void onFilterClicked() {}
        default void onSearchQueryChanged(String text) {}
        default void onSearchQuerySubmitted(String text) {}
    }

    private final ImageButton backButton;
    private final EditText searchField;
    private final ProgressBar progressBar;
    private final ImageButton clearButton;
    private final ImageButton voiceButton;
    private final ImageButton filterButton;
    private SearchListener listener;
    /**
     * When set, the back button only reports the click and does not collapse.
     */
    private boolean arrowOnly;
    /**
     * True only while setQuery is setting text it will submit, to hold back onSearchQueryChanged
     * for that text.
     */
    private boolean silent;

    public SearchToolbar(Context context) {
        this(context, null);
    }

    public SearchToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        backButton = button(android.R.drawable.ic_menu_revert);
        searchField = new EditText(context);
        searchField.setSingleLine();
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        progressBar = new ProgressBar(context);
        // The spinner stays hidden until setProgressVisible(true).
        progressBar.setVisibility(GONE);
        clearButton = button(android.R.drawable.ic_menu_close_clear_cancel);
        // The clear button stays hidden until the field has text; afterTextChanged keeps it in
        // step.
        clearButton.setVisibility(GONE);
        voiceButton = button(android.R.drawable.ic_btn_speak_now);
        filterButton = button(android.R.drawable.ic_menu_sort_by_size);
        addView(backButton);
        // Zero width with weight 1 lets the field take all the space the buttons leave.
        addView(searchField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(clearButton);
        addView(voiceButton);
        addView(filterButton);

        backButton.setOnClickListener(v -> {
            // Without a listener the back button does nothing, not even collapse.
            if (listener == null) return;
            listener.onBackClicked();
            if (!arrowOnly) {
                collapse();
            }
        });
        clearButton.setOnClickListener(v -> {
            // Setting empty text runs afterTextChanged first, which hides the clear button and
            // reports an empty query change before onSearchCleared.
            searchField.setText("");
            if (listener != null) listener.onSearchCleared();
        });
        voiceButton.setOnClickListener(v -> {
            if (listener != null) listener.onVoiceSearchClicked();
        });
        filterButton.setOnClickListener(v -> {
            if (listener != null) listener.onFilterClicked();
        });
        searchField.setOnFocusChangeListener((v, hasFocus) -> {
            // Only gaining focus is reported, onSearchFocused before onSearchStarted; losing focus
            // reports nothing.
            if (hasFocus && listener != null) {
                listener.onSearchFocused();
                listener.onSearchStarted();
            }
        });
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            // Either the IME search action or an Enter key event submits; the event can be null,
            // hence the null check.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                submit();
                // Returning true consumes the action so the field does not handle it further.
                return true;
            }
            return false;
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // This runs even with no listener or while silent, so the clear button always
                // matches the text.
                clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                if (silent || listener == null) return;
                String text = s.toString();
                listener.onSearchQueryChanged(text);
            }
        });
    }

    private ImageButton button(int iconRes) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(iconRes);
        button.setBackground(null);
        return button;
    }

    private void submit() {
        // Submits the text as it stands, even if empty; without a listener nothing happens.
        if (listener == null) return;
        String text = searchField.getText().toString();
        listener.onSearchQuerySubmitted(text);
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /** With the arrow only, the back arrow just reports the click and leaves the search open. */
    public void setArrowOnly(boolean arrowOnly) {
        this.arrowOnly = arrowOnly;
    }

    public void setHint(CharSequence hint) {
        searchField.setHint(hint);
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Puts {@code query} in the field and, if {@code submit} is set, searches for it. */
    public void setQuery(@Nullable String query, boolean submit) {
        // silent is set only when submitting, so a plain setQuery still reports the change, while
        // a submitting one reports only the submit. It must be reset right after setText, because
        // the text watcher runs within that call.
        silent = submit;
        searchField.setText(query);
        // Puts the cursor after the new text; a null query leaves the field empty and the cursor
        // at 0.
        searchField.setSelection(searchField.length());
        silent = false;
        if (submit) {
            submit();
        }
    }

    public void setSearchText(@Nullable String text, boolean submit) {
        // Passes through to setQuery unchanged.
        setQuery(text, submit);
    }

    public void disableFilter() {
        filterButton.setVisibility(GONE);
    }

    public void expand() {
        // If the field was not already focused, this runs the focus listener, so a listener hears
        // onSearchFocused and onSearchStarted before onSearchOpened and onCollapsedChanged(false).
        searchField.requestFocus();
        if (listener != null) {
            listener.onSearchOpened();
            listener.onCollapsedChanged(false);
        }
    }

    public void collapse() {
        // Losing focus triggers no callback of its own, so the closing is reported only by the
        // calls below.
        searchField.clearFocus();
        if (listener != null) {
            listener.onSearchClosed();
            listener.onCollapsedChanged(true);
        }
    }
}

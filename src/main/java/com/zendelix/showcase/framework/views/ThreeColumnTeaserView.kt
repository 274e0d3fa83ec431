/*
 * Builds a teaser with a title, three columns of title, icon and text, an optional extra line, an
 * action button and a loading-state view. It inflates its layout into itself at construction and
 * keeps a reference to each child, so every setter can be called right after the constructor.
 * Callers fill in content and click callbacks through the setters. setProgressState switches the
 * content area between shown and gone according to the loading state.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * The only constructor takes a Context, so the view is created in code rather than from XML
 * attributes.
 */
class ThreeColumnTeaserView(context: Context) : LinearLayout(context) {

    private lateinit var contentContainer: ConstraintLayout

    private lateinit var teaserTitle: TextView

    private lateinit var firstTitle: TextView
    private lateinit var secondTitle: TextView
    private lateinit var thirdTitle: TextView

    /**
     * The icons are readable from outside so callers can load images into them; only this class
     * assigns them.
     */
    lateinit var firstIcon: ImageView
        private set
    lateinit var secondIcon: ImageView
        private set
    lateinit var thirdIcon: ImageView
        private set

    private lateinit var firstText: TextView
    private lateinit var secondText: TextView
    private lateinit var thirdText: TextView

    private lateinit var additionalString: TextView

    private lateinit var actionButton: StandardButton

    private lateinit var loadingStateView: LoadingStateView

    /**
     * Inflation runs in init so every lateinit child is bound before any other member can read it.
     */
    init {
        inflateViews(context)
    }

    private fun inflateViews(context: Context, attrs: AttributeSet? = null) {
        // Passing this as the root attaches the layout's children directly under this
        // LinearLayout.
        inflate(context, R.layout.view_three_column_teaser, this)
        contentContainer = findViewById(R.id.content_container)
        teaserTitle = findViewById(R.id.three_column_teaser_title)
        firstTitle = findViewById(R.id.three_column_teaser_first_title)
        secondTitle = findViewById(R.id.three_column_teaser_second_title)
        thirdTitle = findViewById(R.id.three_column_teaser_third_title)
        firstIcon = findViewById(R.id.three_column_teaser_first_icon)
        secondIcon = findViewById(R.id.three_column_teaser_second_icon)
        thirdIcon = findViewById(R.id.three_column_teaser_third_icon)
        firstText = findViewById(R.id.three_column_teaser_first_text)
        secondText = findViewById(R.id.three_column_teaser_second_text)
        thirdText = findViewById(R.id.three_column_teaser_third_text)
        actionButton = findViewById(R.id.three_column_teaser_action_button)
        additionalString = findViewById(R.id.three_column_teaser_additional_string)
        loadingStateView = findViewById(R.id.loading_state)
    }

    /**
     * Each call replaces the button's previous click listener.
     */
    fun setActionButton(btnText: String, clickCallback: () -> Unit) {
        actionButton.text = btnText
        actionButton.setOnClickListener { clickCallback() }
    }

    /**
     * The click callback is attached to the icon only; this method does not make the column's
     * title or text clickable.
     */
    fun setFirstColumn(title: String, text: String, clickCallback: () -> Unit) {
        firstTitle.text = title
        firstIcon.setOnClickListener { clickCallback() }
        firstText.text = text
    }

    fun setSecondColumn(title: String, text: String, clickCallback: () -> Unit) {
        secondTitle.text = title
        secondIcon.setOnClickListener { clickCallback() }
        secondText.text = text
    }

    fun setThirdColumn(title: String, text: String, clickCallback: () -> Unit) {
        thirdTitle.text = title
        thirdIcon.setOnClickListener { clickCallback() }
        thirdText.text = text
    }

    /**
     * Null hides the line. A non-null text sets it and shows the line.
     */
    fun setAdditionalTextOrHide(text: String?) {
        if (text == null) {
            additionalString.visibility = View.GONE
        } else {
            additionalString.text = text
            additionalString.visibility = View.VISIBLE
        }
    }

    /**
     * The reload callback is handed to the loading-state view's reload click listener.
     */
    fun setLoadingStateOnReloadClickListener(reloadCallback: () -> Unit) {
        loadingStateView.setOnReloadClickListener { reloadCallback() }
    }

    /**
     * The content container is visible only in the two idle states; in the busy and erroneous
     * states it is set to gone.
     */
    fun setProgressState(state: LoadingStateView.LoadingState) {
        loadingStateView.setState(state)
        when(state) {
            LoadingStateView.LoadingState.IDLE,
            LoadingStateView.LoadingState.IDLE_MESSAGE -> {
                contentContainer.visibility = View.VISIBLE
            }
            LoadingStateView.LoadingState.ERRONEOUS,
            LoadingStateView.LoadingState.ERRONEOUS_ICON,
            LoadingStateView.LoadingState.ERRONEOUS_MESSAGE -> {
                contentContainer.visibility = View.GONE
            }
            LoadingStateView.LoadingState.BUSY,
            LoadingStateView.LoadingState.BUSY_MESSAGE -> {
                contentContainer.visibility = View.GONE
            }
        }
    }

    fun setTitle(title: String) {
        teaserTitle.text = title
    }
}

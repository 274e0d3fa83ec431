/*
 * Shows a project page's logo, title and description in a vertical layout, hiding each part whose
 * data is missing and hiding the whole view when all three parts are hidden. The constructor
 * inflates the layout and looks up the three child views, so show can only use them after
 * construction. The view stays GONE until show decides its visibility. A click on the
 * description's read-more is passed as an OPEN_DESCRIPTION action to the listener given through
 * setActionListener.
 */
package com.zendelix.showcase.content.projectpage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.showcase.content.DescriptionTextView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.ui.pageactions.ActionListener
import app.ui.pageactions.ActionProvider
import app.ui.pageactions.PageAction
import formatting.TextFormatter
import app.snippet.TextViewHelper

/**
 * Shows the logo, the title and the description texts of a [ProjectPage].
 * @see [ProjectPage.getLogo]
 * @see [ProjectPage.getTitle]
 * @see [ProjectPage.getTexts]
 */
class ProjectPageDescriptionTextView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ActionProvider {
    /**
     * Receives OPEN_DESCRIPTION on description clicks; while null, clicks are dropped by the safe
     * call in onDescriptionClicked.
     */
    private var listener: ActionListener? = null

    lateinit var imageLogo: ImageView
    lateinit var textTitle: TextView
    lateinit var descriptionTextView: DescriptionTextView

    /**
     * The lateinit views are assigned inside init(context), so they are ready before any call to
     * show.
     */
    init {
        init(context)
    }

    override fun show(
        oa: OAX,
        formatter: TextFormatter,
        projectPage: ProjectPage
    ) {
        // Logo
        if (projectPage.logo != null) {
            // Requests the logo by its image id and cross-fades it into imageLogo once loaded.
            OAGlide.with(this)
                .load(OAImage.builder(projectPage.logo.id).max().build())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageLogo)
            imageLogo.visibility = View.VISIBLE
        } else {
            imageLogo.visibility = View.GONE
        }

        // Title
        if (projectPage.title != null) {
            textTitle.visibility = View.VISIBLE
            textTitle.text = projectPage.title
        } else {
            textTitle.visibility = View.GONE
        }

        // Description
        val short: String? = projectPage.texts?.short
        val long: String? = projectPage.texts?.long
        // The short text is tried first. If it is shown, the second read-more flag is true only
        // when a long text with at least one character exists. For example, short "A" with long ""
        // gives false.
        if (TextViewHelper.setDescriptionHtmlOrHide(descriptionTextView, short)) {
            descriptionTextView.visibility = View.VISIBLE
            descriptionTextView.setReadMoreListener(createClickListener(), long != null && long.length > 0, false)
        } else if (TextViewHelper.setDescriptionHtmlOrHide(descriptionTextView, long)) {
            descriptionTextView.visibility = View.VISIBLE
            descriptionTextView.setReadMoreListener(createClickListener(), false, false)
        } else {
            descriptionTextView.visibility = View.GONE
        }

        // View
        val visible = imageLogo.visibility != View.GONE || textTitle.visibility != View.GONE || descriptionTextView.visibility != View.GONE
        // For example, a page with no logo, no title and neither text makes all three children
        // GONE, so the whole view is GONE.
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }

    private fun onDescriptionClicked(v: View) {
        listener?.onActionSelected(PageAction.OPEN_DESCRIPTION)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.project_page_description_text_view, this)
        orientation = VERTICAL

        // Views
        imageLogo = findViewById(R.id.image_logo)
        textTitle = findViewById(R.id.text_title)
        descriptionTextView = findViewById(R.id.description_text_view)

        // Initial properties
        if (!isInEditMode) {
            // Hidden until show runs; the layout editor preview keeps it visible so the inflated
            // children can be seen.
            visibility = View.GONE
        }
    }

    /**
     * A new listener is created on each call, and every one routes to onDescriptionClicked.
     */
    private fun createClickListener(): OnClickListener {
        return OnClickListener { v: View -> onDescriptionClicked(v) }
    }
}

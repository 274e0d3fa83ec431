/*
 * Builds a dialog in code from a title and a text passed through the fragment arguments. The
 * companion factories choose the text and store both strings under fixed keys; onCreateView reads
 * them back and lays them out in a padded vertical column inside a scroll view, so long
 * descriptions can scroll.
 */
package app.quadelia

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.dialog.BaseDialogFragment2
import app.snippet.TextViewHelper
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.ProjectPage
import display.DensityUtils

/**
 * Shows the full description of a project page or knowledge page in a dialog: the title, then the
 * long text (the short text when there is no long one), with its links clickable.
 */
class ProjectDescriptionFragment : BaseDialogFragment2() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // 16dp converted to pixels pads the column on every side; half of it separates the text
        // from the title.
        val padding = DensityUtils.dpToPx(context, 16f)

        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(padding, padding, padding, padding)

        val titleView = TextView(context)
        titleView.textSize = 20f
        val title = arguments?.getString(ARG_TITLE)
        titleView.text = title
        // A null or empty title removes the row entirely, so the text moves up to the top padding.
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        content.addView(titleView)

        val textView = TextView(context)
        textView.setPadding(0, padding / 2, 0, 0)
        TextViewHelper.setHtmlTextOrHide(textView, arguments?.getString(ARG_TEXT))
        content.addView(textView)

        val scrollView = ScrollView(context)
        scrollView.addView(content)
        return scrollView
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_TEXT = "text"

        /**
         * Falls back to the short text when the long one is null or empty; long absent and short
         * "Intro" gives "Intro".
         */
        private fun descriptionOf(texts: Texts?): String? =
            texts?.long?.takeIf { it.isNotEmpty() } ?: texts?.short

        /**
         * The one place that writes the argument keys read back in onCreateView, shared by both
         * factories.
         */
        private fun create(title: String?, text: String?) = ProjectDescriptionFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_TEXT, text)
            }
        }

        @JvmStatic
        fun newInstance(projectPage: ProjectPage): ProjectDescriptionFragment =
            create(projectPage.title, descriptionOf(projectPage.texts))

        /** The description of a detailed page; a knowledge page's is shown the same way. */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun newInstance(context: Context, detailed: OoiDetailed, isKnowledgePage: Boolean): ProjectDescriptionFragment =
            create(detailed.title, descriptionOf(detailed.texts))
    }
}

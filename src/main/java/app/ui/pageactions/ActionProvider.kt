/*
 * Contract for a component that shows actions for a project page and reports selections to an
 * optional ActionListener.
 */
package app.ui.pageactions

import formatting.TextFormatter
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.ProjectPage

interface ActionProvider {
    fun setActionListener(actionListener: ActionListener?)
    fun show(oa: OAX, textFormatter: TextFormatter, projectPage: ProjectPage)
}

/*
 * Lists the actions a project page can offer; perform runs the selected action against a host
 * fragment.
 */
package app.ui.pageactions

import app.quadelia.ProjectDescriptionFragment
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.showcase.framework.BaseFragment

enum class PageAction {
    OPEN_DESCRIPTION;

    fun perform(fragment: BaseFragment, projectPage: ProjectPage) {
        when (this) {
            // The constant's name is passed as the dialog's tag argument, alongside the
            // description fragment built for this page.
            OPEN_DESCRIPTION -> fragment.showDialogIfAbsent(
                ProjectDescriptionFragment.newInstance(projectPage),
                name
            )
        }
    }
}

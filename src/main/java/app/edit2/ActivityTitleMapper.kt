/*
 * Maps a category to its title, the key for activity preselection.
 */
package app.edit2

import com.zendelix.sdk.objects.category.Category

object ActivityTitleMapper : (Category) -> String {
    override fun invoke(activity: Category) =
        activity.title
}

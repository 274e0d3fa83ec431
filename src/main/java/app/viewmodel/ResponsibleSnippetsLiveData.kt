/*
 * Loads the responsible users through the community addon and sets them on this LiveData as user
 * snippets. A null result sets null, and users whose asSnippet returns null are left out, so the
 * list can be shorter than the result.
 */
package app.viewmodel

import android.app.Application
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import app.livedata.BroadcastLiveData

class ResponsibleSnippetsLiveData(application: Application) : BroadcastLiveData<List<UserSnippet>>(application, null) {

    public override fun load() {
        oax.cms().communityAddon()
            .fetchResponsibles()
            .async { users -> postSnippets(this, users) }
    }

    companion object {
        private fun postSnippets(liveData: ResponsibleSnippetsLiveData, result: List<User>?) {
            var snippets: ArrayList<UserSnippet>? = null
            if (result != null) {
                snippets = ArrayList<UserSnippet>()
                for (user in result) {
                    // Users without a snippet form are skipped rather than stored as null entries.
                    val snippet = user.asSnippet()
                    if (snippet != null) {
                        snippets.add(snippet)
                    }
                }
            }
            liveData.value = snippets
        }
    }
}

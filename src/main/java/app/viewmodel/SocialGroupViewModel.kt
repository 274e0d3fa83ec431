/*
 * Edits a social group through the shared edit base. The repository is a social group loader,
 * edits are applied to a builder copy of the loaded group, and the current user is offered as a
 * lazily started source.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.User
import app.extensions.observeForeverOnce
import app.livedata.BroadcastLiveData
import app.livedata.OoiEditLiveData
import app.livedata.SocialGroupLoader
import app.livedata.UserDataSource

class SocialGroupViewModel(application: Application) : EditOoiViewModel<SocialGroup, SocialGroup.Builder>(application) {

    private var userSource: BroadcastLiveData<User>? = null

    override fun bindEditAction(block: SocialGroup.Builder.(original: SocialGroup) -> Unit) {
        // Observes the repository for a single value. A null group skips the edit; otherwise the
        // rebuilt group is set as a temporary value rather than saved.
        repositoryLiveData.observeForeverOnce { original ->
            original?.let {
                val builder = it.newBuilder()
                builder.block(it)
                repositoryLiveData.setTemporaryValue(builder.build())
            }
        }
    }

    fun getUser(): LiveData<User> {
        userSource?.let {
            return it
        }

        val source = UserDataSource.FACTORY.getInstance(getApplication<Application>())
        source.start()
        userSource = source
        return source
    }

    override fun createRepository(application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?): OoiEditLiveData<SocialGroup> {
        return SocialGroupLoader(application, id, initialArgs)
    }
}

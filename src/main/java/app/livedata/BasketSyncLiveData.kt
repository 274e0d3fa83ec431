/*
 * Holds one Basket being edited, built on OoiEditLiveData with the baskets and foreign-baskets
 * repositories and with broadcast filters chosen by whether an id is given. Edits are applied by
 * rebuilding the basket through its builder. A reload during an edit merges only the stored items
 * into the edited value.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder

internal class BasketSyncLiveData(
    application: Application,
    ooiId: String?,
    initialArgs: Bundle?
) :
    OoiEditLiveData<Basket>(
        application,
        RepositoryManager.instance(application)
            .baskets,
        RepositoryManager.instance(application)
            .foreignBaskets,
        ooiId,
        initialArgs,
        filtersFor(ooiId)

    ) {

    /**
     * block modifies a builder started from data, and the built result is returned.
     */
    override fun applyChanges(
        data: Basket,
        block: (OoiDetailedBuilder<*, *>) -> Unit
    ): Basket = data.newBuilder().also(block).build()

    /**
     * The entries are changed in storage by the lists the editor embeds. A reload while the edit holds
     * changes takes the stored entries into the edit, which keeps its own changes (title, texts).
     */
    override fun load() {
        val id = ooiId
        // Without an id, or before any value is cached, the superclass load runs. Otherwise the
        // stored basket is read from activeRepository.
        if (id == null || !hasCachedValue()) return super.load()
        activeRepository.load(id)?.async { stored ->
            val edit = value
            // Only the items come from storage, so title and texts stay as edited. If either the
            // stored basket or the current value is null, nothing changes.
            if (stored != null && edit != null) setTemporaryValue(edit.newBuilder().items(stored.items).build())
        }
    }

    private companion object {

        fun filtersFor(ooiId: String?): Array<IntentFilter> {
            val repositoryType = Repository.Type.BASKETS
            val foreignRepositoryType = Repository.Type.FOREIGN_BASKETS
            // With an id, updates and deletes of that id in both repositories match. Without one,
            // any update or delete in the baskets repository matches through the "*" id. Both
            // cases also match the two sync manager resets.
            return if (ooiId != null) {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(repositoryType, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(repositoryType, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(foreignRepositoryType, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(foreignRepositoryType, ooiId)
                )
            } else {
                arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(repositoryType, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(repositoryType, "*")
                )
            }
        }
    }
}

/*
 * Builds one live list of the comments, conditions and tasks attached to a parent object, merged
 * and sorted newest first. It also offers a paged data source built from an OoiDataSource passed
 * in the intent extras. loadRelated picks which of the three kinds to query and wraps each in a
 * broadcast-driven stream that reloads on repository create, update or delete events and on sync
 * manager resets. It feeds these into a composite stream that emits only once all three have a
 * value. The composite is cached per parent id and stopped when it is replaced or when the view
 * model is cleared.
 */
package app.viewmodel

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.content.OoiDataSource
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.livedata.PagedLiveData
import app.livedata.PagedOoiDataSource
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery
import com.zendelix.sdk.api.sync.store.objects.SyncObject
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Task

class RelatedOoiViewModel(application: Application) :
    OoiActionViewModel<OoiDetailed>(application) {

    override fun createDataSource(intentExtras: Bundle?): PagedLiveData<OoiDetailed>? {
        // Without an OoiDataSource under this key no paged source is built; shouldCreateDataSource
        // checks the same key, so the two always agree.
        val ooiDataSource = intentExtras?.getParcelable<OoiDataSource>("ooi_data_source")
            ?: return null

        return PagedOoiDataSource(
            getApplication(),
            10,
            ooiDataSource
        )
    }

    override fun shouldCreateDataSource(intentExtras: Bundle?): Boolean {
        return intentExtras?.getParcelable<OoiDataSource>("ooi_data_source") != null
    }

    private fun loadComments(ooiId: String, label: Label?): LiveData<List<Comment>> {
        val application = getApplication<Application>()

        // loadConditions and loadTasks use the same five filters, differing only in repository
        // type: two sync manager resets plus the create, update and delete broadcasts for that
        // repository.
        val intentFilters = arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.COMMENTS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*")
        )

        return object : BroadcastLiveData<List<Comment>>(application, intentFilters) {
            override fun load() {
                val query = CommentsRepositoryQuery.builder()
                    .parentId(ooiId)
                    .syncStates(SyncObject.State.values().filter { it == SyncObject.State.NEW })
                    .build()
                RepositoryManager.instance(this@RelatedOoiViewModel.getApplication<Application>()).comments
                    .loadComments(query)
                    .async { comments ->
                        value = when {
                            label == null -> comments ?: emptyList()
                            comments != null -> comments.filter { it.hasLabel(label) }
                            else -> emptyList()
                        }
                    }
            }
        }
    }

    private fun loadConditions(ooiId: String): LiveData<List<Condition>> {
        val application = getApplication<Application>()

        val intentFilters = arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*")
        )

        return object : BroadcastLiveData<List<Condition>>(application, intentFilters) {
            override fun load() {
                val query = ConditionsRepositoryQuery.builder()
                    .parentId(ooiId)
                    .syncStates(SyncObject.State.values().filter { it == SyncObject.State.NEW })
                    .build()
                RepositoryManager.instance(this@RelatedOoiViewModel.getApplication<Application>()).conditions
                    .loadConditions(query)
                    .async { conditions ->
                        value = conditions ?: emptyList()
                    }
            }
        }
    }

    private fun loadTasks(ooiId: String): LiveData<List<Task>> {
        val application = getApplication<Application>()

        val intentFilters = arrayOf(
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
            IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
            Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.TASKS, "*"),
            Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, "*"),
            Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, "*")
        )

        return object : BroadcastLiveData<List<Task>>(application, intentFilters) {
            override fun load() {
                val query = TasksRepositoryQuery.builder()
                    .parentId(ooiId)
                    .syncStates(SyncObject.State.values().filter { it == SyncObject.State.NEW })
                    .build()
                RepositoryManager.instance(this@RelatedOoiViewModel.getApplication<Application>()).tasks
                    .loadTasks(query)
                    .async { tasks ->
                        value = tasks ?: emptyList()
                    }
            }
        }
    }

    /**
     * Holds the parent id together with the composite stream built for it, so a repeat request for
     * the same parent reuses one stream instead of starting new queries.
     */
    private var cachedResult: Pair<String, BroadcastLiveData<List<OoiDetailed>>>? = null

    /**
     * Load related objects for `parentId`.
     */
    fun loadRelated(parentId: String, types: Set<RelatedQuery.Type>): LiveData<List<OoiDetailed>> {
        cachedResult?.let { cachedResult ->
            if (cachedResult.first == parentId) {
                // Reuse the saved instance
                return cachedResult.second
            }
            // A different parent means the old composite is no longer wanted, so it is stopped
            // before a new one is built.
            cachedResult.second.stop()
        }

        val myTypes = types.toMutableSet()

        // An empty type set is read as every type, so all three kinds are loaded.
        if (myTypes.isEmpty()) {
            myTypes.addAll(RelatedQuery.Type.values())
        }

        val comments: LiveData<List<Comment>>
        // Comments, reviews, questions and community images all come from the comment repository,
        // so any one of them leads to a single comment query.
        if (myTypes.contains(RelatedQuery.Type.COMMENTS) || myTypes.contains(RelatedQuery.Type.REVIEWS)
            || myTypes.contains(RelatedQuery.Type.QUESTIONS) || myTypes.contains(RelatedQuery.Type.COMMUNITY_IMAGES)) {
            comments = loadComments(
                parentId,
                if (myTypes.size == 1 && myTypes.contains(RelatedQuery.Type.REVIEWS)) {
                    Label.REVIEW
                } else if (myTypes.size == 1 && myTypes.contains(RelatedQuery.Type.QUESTIONS)) {
                    Label.QUESTION
                } else {
                    null
                }
            )
        } else {
            // Kinds that were not requested get a stream already holding an empty list, so the
            // merge handlers below, which wait for all three values, are not blocked by them.
            comments = MutableLiveData()
            comments.value = emptyList()
        }

        val conditions: LiveData<List<Condition>>
        if (myTypes.contains(RelatedQuery.Type.CONDITIONS)) {
            conditions = loadConditions(parentId)
        } else {
            conditions = MutableLiveData()
            conditions.value = emptyList()
        }

        val tasks: LiveData<List<Task>>
        if (myTypes.contains(RelatedQuery.Type.TASKS)) {
            tasks = loadTasks(parentId)
        } else {
            tasks = MutableLiveData()
            tasks.value = emptyList()
        }

        val liveData = CompositeLiveData<List<OoiDetailed>>(getApplication())

        // Each handler takes the new value from its own source and the latest value from the other
        // two, returning early until all three are non-null. The first emission therefore waits
        // for the slowest query, and later emissions follow any single change.
        liveData.addSource(comments) {
            val commentsResult = it ?: return@addSource
            val conditionsResult = conditions.value ?: return@addSource
            val tasksResult = tasks.value ?: return@addSource
            liveData.value = mergeAndSort(commentsResult, conditionsResult, tasksResult)
        }

        liveData.addSource(conditions) {
            val conditionsResult = it ?: return@addSource
            val commentsResult = comments.value ?: return@addSource
            val tasksResult = tasks.value ?: return@addSource
            liveData.value = mergeAndSort(commentsResult, conditionsResult, tasksResult)
        }

        liveData.addSource(tasks) {
            val tasksResult = it ?: return@addSource
            val commentsResult = comments.value ?: return@addSource
            val conditionsResult = conditions.value ?: return@addSource
            liveData.value = mergeAndSort(commentsResult, conditionsResult, tasksResult)
        }

        liveData.start()
        cachedResult = Pair(parentId, liveData)
        return liveData
    }

    override fun onCleared() {
        // The cached composite is stopped and the field cleared before the base class cleanup
        // runs.
        cachedResult?.second?.stop()
        cachedResult = null
        super.onCleared()
    }

    private fun mergeAndSort(
        comments: List<Comment>,
        conditions: List<Condition>,
        tasks: List<Task>
    ): List<OoiDetailed> {
        val mutableList = mutableListOf<OoiDetailed>()

        mutableList.addAll(comments)
        mutableList.addAll(conditions)
        mutableList.addAll(tasks)

        // Newest modification first
        return mutableList.sortedWith(Comparator { o1, o2 ->
            compareValues(
                o2.meta?.timestamp?.lastModifiedAt,
                o1.meta?.timestamp?.lastModifiedAt
            )
        })
    }
}

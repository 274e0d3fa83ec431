/*
 * Backs a condition editing screen. The base class holds the editable condition produced by
 * createRepository. bindEditAction copies the current condition into a builder, lets the caller
 * change it, and stores the rebuilt result until commitChanges saves it. The routing tree,
 * condition tree and parent detail streams are each created on first request, started at once, and
 * kept in fields so that refresh and onCleared can reach them.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import app.extensions.observeForeverOnce
import app.livedata.CategoryTreeLiveData
import app.livedata.ConditionDataSource
import app.livedata.OoiDetailLiveData
import app.livedata.OoiEditLiveData
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.TimestampUtils

class ConditionEditViewModel(application: Application) :
    EditOoiViewModel<Condition, Condition.Builder>(application) {

    private var ooiLiveData: OoiDetailLiveData? = null
    private var routingTreeLiveData: CategoryTreeLiveData? = null
    private var conditionTreeLiveData: CategoryTreeLiveData? = null

    override fun createRepository(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<Condition> {
        // Current time as default inspection day, overridable by initialArgs
        val bundle = Bundle().apply {
            putString("dayOfInspection", TimestampUtils.iso8601Timestamp())
            initialArgs?.let { putAll(it) }
        }
        return ConditionDataSource(application, id, bundle)
    }

    override fun refresh() {
        super.refresh()
        // Reloads the parent detail only if getOoiDetail has already created it; otherwise the
        // field is null and nothing happens.
        ooiLiveData?.load()
    }

    override fun bindEditAction(block: (builder: Condition.Builder, source: Condition) -> Unit) {
        repositoryLiveData.observeForeverOnce {
            // With no loaded condition yet there is nothing to copy, so the edit block is not run
            // at all.
            if (it == null) {
                return@observeForeverOnce
            }
            val builder = it.newBuilder()
            block(builder, it)
            // The block works on a fresh builder while source stays the unchanged original, so it
            // can compare old and new values before the rebuilt condition replaces the current
            // one.
            repositoryLiveData.setTemporaryValue(builder.build())
        }
    }

    fun getRoutingTree(): LiveData<CategoryTree> {
        // Each tree stream is built and started once per view model; every later call returns the
        // cached instance without starting it again.
        routingTreeLiveData?.let {
            return it
        }
        val categoryTreeLiveData = CategoryTreeLiveData(
            getApplication(),
            CategoryTreeLiveData.TreeSource.ROUTING_TOUR_TREE
        )
        categoryTreeLiveData.start()
        routingTreeLiveData = categoryTreeLiveData
        return categoryTreeLiveData
    }

    fun getConditionTree(): LiveData<CategoryTree> {
        conditionTreeLiveData?.let {
            return it
        }
        val categoryTreeLiveData = CategoryTreeLiveData(
            getApplication(),
            CategoryTreeLiveData.TreeSource.CONDITION_TREE,
            false
        )
        categoryTreeLiveData.start()
        conditionTreeLiveData = categoryTreeLiveData
        return categoryTreeLiveData
    }

    fun getOoiDetail(parentId: String): LiveData<OoiDetailed> {
        // Cached after the first call so that refresh and onCleared act on the same instance that
        // callers observe.
        ooiLiveData?.let {
            return it
        }
        val detailLiveData =
            OoiDetailLiveData(getApplication(), parentId)
        detailLiveData.start()
        ooiLiveData = detailLiveData
        return detailLiveData
    }

    fun commitChanges() {
        repositoryLiveData.save()
    }

    override fun onCleared() {
        super.onCleared()
        // Stops only the streams that were actually requested; the fields of streams never
        // requested are still null and are skipped.
        ooiLiveData?.stop()
        routingTreeLiveData?.stop()
        conditionTreeLiveData?.stop()
    }
}

/*
 * Loads and edits one Task through OoiEditLiveData. It is given both the tasks repository and the
 * foreign tasks repository, so a task can come from either source. applyChanges rebuilds the task
 * through its builder.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Task

class TaskLoader(application: Application, ooiId: String?, initialArgs: Bundle?) : OoiEditLiveData<Task>(
    application,
    RepositoryManager.instance(application).tasks,
    RepositoryManager.instance(application).foreignTasks,
    ooiId,
    initialArgs,
    if (ooiId != null) arrayOf(
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, ooiId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, ooiId),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TASKS, ooiId),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TASKS, ooiId)
    ) else arrayOf(
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
        IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
        Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TASKS, "*"),
        Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TASKS, "*")
    )
) {

    /**
     * block runs against a builder started from data, and the built Task is returned.
     */
    override fun applyChanges(
        data: Task,
        block: OoiDetailedBuilder<*, *>.() -> Unit
    ): Task {

        val builder = data.newBuilder()
        block(builder)
        return builder.build()
    }
}

/*
 * Supplies task editing on top of EditOoiViewModel. It loads tasks through TaskLoader and applies
 * edits by rebuilding the loaded task.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.OoiEditLiveData
import app.livedata.TaskLoader
import com.zendelix.sdk.objects.ooi.verbose.Task

class TaskViewModel(application: Application) : EditOoiViewModel<Task, Task.Builder>(application) {

    override fun createRepository(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<Task> {
        // Only the id and initialArgs reach the loader. fragmentArgs is not used.
        return TaskLoader(application, id, initialArgs)
    }

    /**
     * The block changes a builder copied from the delivered task. The result is stored as a
     * temporary value on the repository, and a null task makes no edit.
     */
    override fun bindEditAction(block: (Task.Builder, Task) -> Unit) {
        repositoryLiveData.observeForeverOnce { task ->
            if (task == null) return@observeForeverOnce

            val builder = task.newBuilder()

            block(builder, task)

            repositoryLiveData.setTemporaryValue(builder.build())
        }
    }

}

package future.bridge

import java.util.concurrent.Executor

/**
 * Executes [Runnable]s in the calling thread.
 */
internal enum class DirectExecutor : Executor {
    /**
     * Single shared instance. Tasks run synchronously on the thread that calls execute, and any
     * exception reaches that caller.
     */
    INSTANCE;

    override fun execute(command: Runnable) {
        command.run()
    }

    override fun toString() = "DirectExecutor"
}

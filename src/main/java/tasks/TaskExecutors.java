/*
 * Gives shared access to three executors held by one static instance. A background ExecutorService
 * and a lightweight Executor both come from TaskExecutorsImpl, and a third executor runs work on
 * the calling thread.
 */
package tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * A wrapper around {@link taskimpl.TaskExecutorsImpl}
 */
public final class TaskExecutors {

    /**
     * Built when the class is loaded; the static getters read their executors from it.
     */
    public static final TaskExecutors instance = new TaskExecutors();

    public final ExecutorService backgroundExecutor;

    /**
     * Runs tasks directly on the calling thread.
     */
    public final Executor mainThreadExecutor;

    public final Executor lightWeightExecutor;

    /**
     * Each new instance asks TaskExecutorsImpl for its executors again.
     */
    public TaskExecutors() {
        backgroundExecutor = taskimpl.TaskExecutorsImpl.backgroundExecutor();
        mainThreadExecutor = new MainThreadExecutor();
        lightWeightExecutor = taskimpl.TaskExecutorsImpl.lightWeightExecutor();
    }

    public static ExecutorService getBackgroundExecutor() {
        return instance.backgroundExecutor;
    }

    public static Executor getLightWeightExecutor() {
        return instance.lightWeightExecutor;
    }

    /**
     * Runs each task immediately on the calling thread.
     */
    public static final class MainThreadExecutor implements Executor {

        @Override
        public final void execute(Runnable r) {
            r.run();
        }
    }
}

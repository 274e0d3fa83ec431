/*
 * Creates executors: a fixed pool with one thread per processor but at least two, for example 8
 * threads on eight cores and 2 on one, and a single-thread executor. Each call makes a new pool.
 */
package taskimpl;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread pools behind {@link tasks.TaskExecutors}.
 */
public final class TaskExecutorsImpl {

    private TaskExecutorsImpl() {
    }

    public static ExecutorService backgroundExecutor() {
        return Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
    }

    public static Executor lightWeightExecutor() {
        return Executors.newSingleThreadExecutor();
    }
}

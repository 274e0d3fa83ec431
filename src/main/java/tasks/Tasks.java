/*
 * callAsync hands a Callable and the shared background executor to one static
 * TaskCompletionSourceImpl and returns the Task it gives back.
 */
package tasks;

import java.util.concurrent.Callable;

/**
 * A wrapper around {@link taskimpl.TaskCompletionSourceImpl}
 */
public class Tasks {

    public static taskimpl.TaskCompletionSourceImpl taskSource = new taskimpl.TaskCompletionSourceImpl();

    public static <TResult> Task<TResult> callAsync(Callable<TResult> callable) {
        return taskSource.callAsync(TaskExecutors.getBackgroundExecutor(), callable);
    }

}

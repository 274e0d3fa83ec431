package taskimpl;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import tasks.Task;

/**
 * Runs a callable on an executor and completes a task with its result or exception.
 */
public class TaskCompletionSourceImpl {

    public <TResult> Task<TResult> callAsync(Executor executor, Callable<TResult> callable) {
        TaskImpl<TResult> task = new TaskImpl<>();
        executor.execute(() -> {
            TResult result;
            try {
                result = callable.call();
            } catch (Exception e) {
                task.setException(e);
                return;
            }
            task.setResult(result);
        });
        return task;
    }
}

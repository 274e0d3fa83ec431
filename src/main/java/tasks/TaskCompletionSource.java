/*
 * Producer side of a task: it owns one TaskImpl, hands it out through getTask, and completes it by
 * passing a result or an exception straight to it.
 */
package tasks;

/**
 * A wrapper around {@link taskimpl.TaskImpl}
 */
public class TaskCompletionSource<TResult> {

    public final taskimpl.TaskImpl<TResult> task = new taskimpl.TaskImpl<>();

    public TaskCompletionSource() {
    }

    public Task<TResult> getTask() {
        return task;
    }

    public void setException(Exception exception) {
        task.setException(exception);
    }

    public void setResult(TResult result) {
        task.setResult(result);
    }
}

/*
 * Holds the single outcome of an asynchronous call, guarded by one lock. setResult or setException
 * marks the task complete, stores the outcome and copies the matching listeners, then calls them
 * outside the lock. Listeners added before completion wait in the lists. Those added afterwards
 * run at once on the caller's thread if they match the outcome. A second completion throws
 * IllegalStateException.
 */
package taskimpl;

import java.util.ArrayList;
import java.util.List;

import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.Task;

/**
 * A task completed once, by a result or an exception; listeners added before or after completion are called.
 */
public class TaskImpl<TResult> extends Task<TResult> {

    private final Object lock = new Object();
    private final List<OnSuccessListener<TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        synchronized (lock) {
            // Before completion the listener is queued for setResult. Once the task is complete,
            // control falls through and the listener runs now.
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (exception == null && !canceled) listener.onSuccess(result);
        return this;
    }

    @Override
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        synchronized (lock) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (exception != null) listener.onFailure(exception);
        return this;
    }

    @Override
    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && !canceled && exception == null;
        }
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            // A failed task has no result, so its exception is thrown wrapped in an unchecked
            // RuntimeException.
            if (exception != null) throw new RuntimeException(exception);
            return result;
        }
    }

    public void setResult(TResult value) {
        List<OnSuccessListener<TResult>> listeners;
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            // Copying the listeners before leaving the lock lets them run without holding it, so
            // other threads adding listeners or reading the task are not blocked meanwhile. Both
            // lists are cleared because neither kind will be called from them again.
            listeners = new ArrayList<>(successListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        for (OnSuccessListener<TResult> listener : listeners) listener.onSuccess(value);
    }

    public void setException(Exception e) {
        List<OnFailureListener> listeners;
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            exception = e;
            listeners = new ArrayList<>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        for (OnFailureListener listener : listeners) listener.onFailure(e);
    }
}

/*
 * Callback that receives the Task itself instead of only its result.
 */
package tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}

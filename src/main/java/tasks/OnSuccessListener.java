/*
 * Callback receiving a result value, registered through Task.addOnSuccessListener.
 */
package tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}

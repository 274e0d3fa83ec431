/*
 * Receives the OoiAction that an operation produced.
 */
package app.avalanche;

public interface ResultCallback {
    void onResult(OoiAction ooiAction);
}

/*
 * Adapts one SDK request to OaxLoader. Each forced load cancels the previous request, builds a new
 * one with buildRequest and runs it asynchronously with the loader as listener. transform passes
 * the result through unchanged.
 */
package loader;

import android.content.Context;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;

/**
 * {@link androidx.loader.content.Loader Loader} implementation with one request
 */
public abstract class RequestLoader<T> extends OaxLoader<T, T> {

    public BaseRequest<T> pendingRequest;

    public RequestLoader(Context context) {
        super(context);
    }

    @Override
    public T transform(T result) {
        return result;
    }

    @Override
    public void startRequest(ResultListener<T> listener) {
        // cancel active async operation if one exists
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }

        pendingRequest = buildRequest(getOax());
        pendingRequest.async(listener);
    }

    public abstract BaseRequest<T> buildRequest(OAX oax);

}

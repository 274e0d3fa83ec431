package com.zendelix.sdk.objects.community.synchronization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.ApiException;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The API answer for synchronization requests.
 *
 * @param <T> The type of object
 */
public class SyncAnswer<T>
    extends BaseAnswer<T>
    implements ApiResponse<SyncAnswer<T>>
{

    @JsonCreator
    public SyncAnswer(@JsonProperty("contents") List<T> contents,
        @JsonProperty("errors") List<BaseAnswer.Error> errors)
    {
        super(contents, errors);
    }

    @Override
    public Throwable exceptionOrNull()
    {
        // Both a null error list and an empty one mean success, and no exception is produced.
        if (getErrors() == null || getErrors().isEmpty()) {
            return null;
        }

        // String representation of the errors
        String errorsString = Arrays.toString(getErrors().toArray(new BaseAnswer.Error[0]));

        // All errors are folded into one message, for example "[e1, e2]", so none is lost.
        return new ApiException(errorsString, null);
    }

    @Override
    public List<SyncAnswer<T>> getOrNull()
    {
        // Hands back this answer itself rather than its contents.
        return CollectionUtils.wrap(this);
    }

    /**
     * Convenience method to return the first object.
     *
     * @return The first object, or null if there is none.
     */
    public T getObject()
    {
        // Only the first element is returned. Any further contents are ignored here.
        return getContents().isEmpty() ? null : getContents().get(0);
    }

}

package com.zendelix.sdk.api;

import java.util.List;

/**
 * A parsed API answer: the objects it carries, or the error it reports.
 *
 * @param <T> The type of the carried objects.
 */
public interface ApiResponse<T> {

    /** The carried objects, or null if the answer reports an error. */
    List<T> getOrNull();

    /** The reported error, or null. */
    Throwable exceptionOrNull();
}

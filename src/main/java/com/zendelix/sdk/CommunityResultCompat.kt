/*
 * Converts a request's blocking result or a Kotlin Result into a Java-friendly holder that carries
 * either non-null data or an error kind. A success with a non-null value becomes data, and a
 * CommunityUserApiException becomes NOT_LOGGED_IN. Any other outcome returns null.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.ApiException
import com.zendelix.sdk.api.CommunityUserApiException
import kotlin.Result

/**
 * The factories set exactly one of data or error, and the internal constructor means Java callers
 * can only get instances through them.
 */
class CommunityResultCompat<T> internal constructor(val data: T?, val error: Error?) {

    enum class Error {
        NOT_LOGGED_IN,
        API_ERROR,
    }

    companion object {

        @JvmStatic
        fun <T> fromRequestSync(request: BaseRequest<T>): CommunityResultCompat<T>? {
            // This blocks on syncResult. Unlike fromResult, another ApiException yields null here
            // rather than API_ERROR.
            val result = request.syncResult()

            return when {
                // A success holding null has no exception, so it falls through to the null branch.
                result.isSuccess && result.getOrNull() != null -> {
                    CommunityResultCompat<T>(data = result.getOrNull(), error = null)
                }
                result.exceptionOrNull() is CommunityUserApiException -> {
                    CommunityResultCompat<T>(data = null, error = Error.NOT_LOGGED_IN)
                }
                else -> null
            }
        }

        @JvmStatic
        @JvmName("fromResult")
        fun <T> fromResult(result: Result<T>): CommunityResultCompat<T>? {
            return when {
                result.isSuccess && result.getOrNull() != null -> {
                    CommunityResultCompat<T>(data = result.getOrNull(), error = null)
                }
                // This is checked before ApiException, so a CommunityUserApiException that is also
                // an ApiException still maps to NOT_LOGGED_IN.
                result.exceptionOrNull() is CommunityUserApiException -> {
                    CommunityResultCompat<T>(data = null, error = Error.NOT_LOGGED_IN)
                }
                result.exceptionOrNull() is ApiException -> {
                    CommunityResultCompat<T>(data = null, error = Error.API_ERROR)
                }
                else -> null
            }
        }

        /**
         * Converts a [JavaResult] to a [CommunityResultCompat].
         * Calls the [fromResult] with inner [Result] of the [JavaResult].
         */
        @JvmStatic
        fun <T> fromResult(result: JavaResult<T>): CommunityResultCompat<T>? {
            return fromResult(result.unwrap())
        }
    }
}

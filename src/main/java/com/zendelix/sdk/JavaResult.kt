package com.zendelix.sdk

/**
 * Holds either the result of the operation or an exception.
 *
 * A thin [kotlin.Result] wrapper.
 *
 * Intended for method return values used from Java, use [Result] everywhere else.
 */
public class JavaResult<T>(private val result: Result<T>) {

    /**
     * Returns `true` if the result is the [value][Success]
     */
    public val isSuccess: Boolean get () = result.isSuccess

    /**
     * Returns `true` if the kind is [exception][Failure]
     */
    public val isFailure: Boolean get() = result.isFailure

    /**
     * Contains the exception if [isFailure]
     */
    public fun exceptionOrNull(): Throwable? = result.exceptionOrNull()

    /**
     * Contains the value if [isSuccess] or `null`.
     */
    public fun getOrNull(): T? = result.getOrNull()

    /**
     * Contains the value if [isSuccess] or throws an exception.
     */
    public fun getOrThrow(): T = result.getOrThrow()

    /**
     * Returns the wrapped [Result].
     */
    public fun unwrap(): Result<T> = result

    /**
     * Gives Result's form, e.g. "Success(value)" or "Failure(exception)".
     */
    override fun toString(): String = result.toString()

    public companion object {
        @JvmStatic
        public fun <T> from(request: BaseRequest<T>): BaseRequest<JavaResult<T>> {
            // The lambda receives the request's Result<T> and wraps it as is, so a failure stays
            // inside the JavaResult for Java callers to inspect.
            return request.transformResult { runCatching { JavaResult(it) } }
        }
    }

}

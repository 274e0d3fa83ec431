package com.zendelix.sdk.api.coroutine

import androidx.annotation.Keep
import com.zendelix.sdk.ObjectCache
import okhttp3.Request

/**
 * Immutable snapshot of the builder. Changing an option means newBuilder(), then build().
 */
class CachingOptions private constructor(builder: Builder) {

    enum class Policy {
        UPDATE,
        UPDATE_BACKGROUND,
        USE_CACHED_VALUE,
        DONT_CACHE,
    }

    enum class UpdateResult {
        UPDATED,
        NOT_MODIFIED,
    }

    /**
     * Only builder() or newBuilder() can create one. Defaults: UPDATE policy, no maxStale, stale
     * data allowed, no callback.
     */
    class Builder internal constructor() {

        var maxStale = -1
        var policy: Policy = Policy.UPDATE
        var allowStaleDataBeforeFailing = true
        var updateCallback: UpdateCallback? = null
        var tag: String? = null
        var objectCache: ObjectCache? = null

        /**
         * Must copy every field; the background update depends on this to keep the callback, tag
         * and objectCache.
         */
        internal constructor(copy: CachingOptions) : this() {
            maxStale = copy.maxStale
            policy = copy.policy
            updateCallback = copy.updateCallback
            tag = copy.tag
            allowStaleDataBeforeFailing = copy.allowStaleDataBeforeFailing
            objectCache = copy.objectCache
        }

        /**
         * The allowed maximum of stale data is restricted to avoid returning stale data indefinitely and will result in a [IOException] of the original request
         * @param allowStaleDataBeforeFailing Set to true to allow stale data in case of an [IOException] as long as it does not exceed maxStale. Set this value to false in case you do not want to
         * get stale data older than maxStale when the request is causing an [IOException]. Default value is true.
         */
        fun allowStaleDataBeforeFailing(allowStaleDataBeforeFailing: Boolean): Builder = apply {
            this.allowStaleDataBeforeFailing = allowStaleDataBeforeFailing
        }

        fun build(): CachingOptions {
            return CachingOptions(this)
        }

        /**
         * @param maxStale Maximum time in seconds a cached response is considered valid when performing a UPDATE or UPDATE_BACKGROUND request. Cached responses older than maxStale are considered out dated and require new network request.
         * Set to -1 to ignore maxStale value from network responses. Default is -1.
         */
        fun maxStale(maxStale: Int): Builder = apply {
            // Not validated. Any value other than -1 is sent as a max-stale header, and every
            // value is compared with a response's age in seconds.
            this.maxStale = maxStale
        }

        /**
         * @param objectCache Pass in an Object cache that will be shared between all API methods that use the same ObjectCache instance. To get an ObjectCache instance, call an API method, which applies
         * the ObjectCache into cachingOptions and where the value is not null.
         */
        fun objectCache(objectCache: ObjectCache?): Builder = apply {
            this.objectCache = objectCache
        }

        fun policy(policy: Policy): Builder = apply {
            this.policy = policy
        }

        fun tag(tag: String?): Builder = apply {

            this.tag = tag
        }

        /**
         * Use an [UpdateCallback] for receiving the UpdateResult for UPDATE requests.
         * Example:
         * ```kotlin
         * object : UpdateCallback {
         *     override fun onUpdate(updateResult: UpdateResult, request: Request) {
         *         if (LOG_HTTP_CACHING) println("updateCallback triggered -> result: $updateResult, request: $request")
         *         when (updateResult) {
         *             UpdateResult.NOT_MODIFIED -> <Handle no update required>
         *             UpdateResult.UPDATED -> <Do something with new content>
         *         }
         *     }
         * }
         * ```
         */
        fun updateCallback(updateCallback: UpdateCallback?): Builder = apply {
            this.updateCallback = updateCallback
        }
    }

    val allowStaleDataBeforeFailing: Boolean
    val maxStale: Int
    val objectCache: ObjectCache?
    val policy: Policy
    val tag: String?
    val updateCallback: UpdateCallback?

    init {
        this.allowStaleDataBeforeFailing = builder.allowStaleDataBeforeFailing
        this.maxStale = builder.maxStale
        this.objectCache = builder.objectCache
        this.policy = builder.policy
        this.tag = builder.tag
        this.updateCallback = builder.updateCallback
    }

    fun newBuilder(): Builder {
        return Builder(this)
    }

    companion object {
        /**
         * Lets Java callers use CachingOptions.builder() without the Companion qualifier.
         */
        @JvmStatic
        @Keep
        fun builder(): Builder {
            return Builder()
        }
    }

    /**
     * Called asynchronously, off the thread that made the request. A fun interface, so a lambda
     * can be passed.
     */
    fun interface UpdateCallback {

        fun onUpdate(updateResult: UpdateResult, request: Request)
    }
}

/*
 * Runs a batch of HTTP requests at the same time and joins their parsed results into one list,
 * offered as a callback, a suspend call and a blocking call. Each request becomes a lazy async
 * coroutine under one supervisor job that is a child of the API scope's job. Awaiting them all
 * starts them, and the results are flattened in request order. cancel() stops that shared job for
 * all three entry points.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestOperation
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request

internal class ApiRequest<T : Any, V : ApiResponse<T>> internal constructor(
    private val baseApi: BaseApi,
    private val httpClient: OkHttpClient,
    private val requests: List<Request>,
    private val requestDelegate: RequestDelegate?,
    private val cachingOptions: CachingOptions,
    private val objectParser: ObjectParser<V>
) : BaseRequest<List<T>> {

    /**
     * As a child of the API scope's job, this job is cancelled when that job is cancelled. As a
     * supervisor, a failed request does not cancel the job itself.
     */
    private val job: CompletableJob = SupervisorJob(baseApi.oa.job)

    override fun asyncResult(listener: ResultListener<Result<List<T>>>?) {
        baseApi.oa.launch(job + baseApi.oa.responseDispatcher) {
            // With a null listener the coroutine returns at once, so no request is ever started.
            listener ?: return@launch

            try {
                listener.onResult(asyncResult())
            } catch (cancellationException: CancellationException) {
                listener.onResult(Result.failure(cancellationException))
            } catch (interruptedException: InterruptedException) {
                listener.onResult(Result.failure(interruptedException))
            }
        }
    }

    override suspend fun asyncResult(): Result<List<T>> {
        if (requests.isEmpty()) {
            return Result.success(emptyList())
        }

        // LAZY start means no request runs until awaitAll starts them together.
        val blockingRequestOperations = requests.map { request ->
            baseApi.oa.async(job + baseApi.oa.workDispatcher, CoroutineStart.LAZY) {
                RequestOperation(
                    httpClient = httpClient,
                    requestDelegate = requestDelegate,
                    request = request,
                    cachingOptions = cachingOptions,
                    objectParser = objectParser
                ).execute().getOrThrow()
            }
        }

        return try {
            // awaitAll throws the first failure. Otherwise the lists are joined in request order,
            // so [a, b] and [c] give [a, b, c].
            val responses = blockingRequestOperations.awaitAll().flatten()
            Result.success(responses)
        } catch (apiException: ApiException) {
            Result.failure(apiException)
        } catch (ioException: IOException) {
            Result.failure(ioException)
        } catch (canceledException: CanceledException) {
            Result.failure(canceledException)
        } finally {
            // Runs on success and on failure. The job then finishes once its children finish.
            job.complete()
        }
    }

    override fun cancel() {
        job.cancel()
    }

    override fun syncResult(): Result<List<T>> =
        try {
            // Blocks the calling thread until every request has settled.
            runBlocking(job + baseApi.oa.workDispatcher) {
                asyncResult()
            }
        } catch (cancellationException: CancellationException) {
            Result.failure(cancellationException)
        } catch (interruptedException: InterruptedException) {
            Result.failure(interruptedException)
        }
}

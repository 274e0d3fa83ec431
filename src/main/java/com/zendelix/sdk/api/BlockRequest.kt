/*
 * Wraps a Block as a BaseRequest, running it on the work dispatcher and turning its value or a
 * caught failure into a Result. The caller can suspend for the Result, get it through a listener
 * on the response dispatcher, or block the thread for it. Every coroutine runs under one
 * supervisor job per request, which cancel stops.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class BlockRequest<T>(
    private val baseApi: BaseApi,
    private val block: Block<T?>
) : BaseRequest<T> {

    /**
     * This job is a child of baseApi.oa.job, so cancelling that shared job also cancels this
     * request. Because it is a supervisor, a failing block does not cancel the shared job.
     */
    private val job: CompletableJob = SupervisorJob(baseApi.oa.job)

    override suspend fun asyncResult(): Result<T> {
        // LAZY start means the block only runs when await is called below. A null from the block
        // becomes a NoResultException failure.
        val deferred = baseApi.oa.async(baseApi.oa.workDispatcher + job, start = CoroutineStart.LAZY) {
            block.get() ?: throw NoResultException("Block returned null")
        }

        return try {
            Result.success(deferred.await())
        } catch (ex: ApiException) {
            Result.failure(ex)
        } catch (ex: IOException) {
            Result.failure(ex)
        } catch (ex: CanceledException) {
            Result.failure(ex)
        } finally {
            job.complete()
        }
    }

    override fun asyncResult(listener: ResultListener<Result<T>>?) {
        baseApi.oa.launch(baseApi.oa.responseDispatcher + job) {
            try {
                // The suspending asyncResult does not catch cancellation or interrupts, so they
                // are turned into failures here and the listener still gets a result.
                listener?.onResult(asyncResult())
            } catch (ex: CancellationException) {
                listener?.onResult(Result.failure(ex))
            } catch (ex: InterruptedException) {
                listener?.onResult(Result.failure(ex))
            }
        }
    }

    override fun syncResult(): Result<T> {
        return try {
            // runBlocking holds the calling thread until asyncResult returns.
            runBlocking(baseApi.oa.workDispatcher + job) {
                asyncResult()
            }
        } catch (ex: CancellationException) {
            Result.failure(ex)
        } catch (ex: InterruptedException) {
            Result.failure(ex)
        }
    }

    override fun cancel() {
        job.cancel()
    }
}

/*
 * Picks the input for a sync request appended behind earlier work under the same unique name.
 * Bundles carrying "end_millis", which is the output of a finished sync, are dropped. Of the rest,
 * the one with the latest request timestamp is copied unchanged, so types from different requests
 * are never combined.
 */
package com.zendelix.sdk.api.sync.workmanager.sync

import androidx.work.Data
import androidx.work.InputMerger
import com.zendelix.sdk.OA

/**
 * This InputMerger keeps only the input bundles without an end timestamp (i.e. not the
 * output of a finished sync) and uses the most recently requested one of them.
 */
internal class SyncWorkerInputMerger : InputMerger() {

    override fun merge(inputs: MutableList<Data>): Data {
        OA.sharedConfiguration?.logger?.d(this.javaClass.simpleName, "There are ${inputs.size} inputData bundles...")
        OA.sharedConfiguration?.logger?.d(this.javaClass.simpleName, "inputs: ${inputs.joinToString(" --- ")}")

        // -1 marks an absent key, so any bundle holding end_millis, even with value 0, is removed.
        val filterInputs = inputs.filter { input ->
            input.getLong("end_millis", -1L) == -1L
        }

        // This only logs: zero or several remaining bundles still go through the selection below.
        if (filterInputs.size != 1) {
            OA.sharedConfiguration?.logger?.e(this.javaClass.simpleName, "Error: more than 1 inputData bundle")
            OA.sharedConfiguration?.logger?.e(this.javaClass.simpleName, "filterInputs: ${filterInputs.joinToString(" --- ")}")
        }
        else {
            OA.sharedConfiguration?.logger?.d(this.javaClass.simpleName, "Successfully filtered inputs to a single bundle ...")
        }

        // For example, request timestamps 1000 and 1500 keep the 1500 bundle; a missing timestamp
        // counts as 0.
        val inputData = filterInputs.maxByOrNull { input ->
            input.getLong(SyncManager.KEY_REQUEST_AT_TIMESTAMP, 0)
        }

        val mergedData = Data.Builder()
        // With no bundle left, the worker receives empty Data.
        if (inputData != null) {
            mergedData.putAll(inputData)
        }

        OA.sharedConfiguration?.logger?.d(this.javaClass.simpleName, "Using inputData: $mergedData")

        return mergedData.build()
    }
}

package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.RequestDelegate

/** A [RequestDelegate] that needs the SDK instance, e.g. to refresh data in the background. */
interface OARequestDelegate : RequestDelegate {
    fun setOA(oa: OAX?)
}

/*
 * Declares loading of the Availability list for one object, identified by its id and OoiType, with
 * an overload that also takes nullable CachingOptions.
 */
package com.zendelix.sdk.modules.contents

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType

public interface ContentsAvailabilityModule : BaseModule {
    public fun loadAvailabilities(ooiId: String, ooiType: OoiType): BaseRequest<List<Availability>>
    public fun loadAvailabilities(ooiId: String, ooiType: OoiType, cachingOptions: CachingOptions?): BaseRequest<List<Availability>>
}

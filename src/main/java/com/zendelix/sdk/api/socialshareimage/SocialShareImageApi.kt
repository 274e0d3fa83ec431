/*
 * Builds share-image URLs for an object with a numeric id, either for one of its images or for its
 * map, and returns them as strings without fetching anything. Both public methods check their ids
 * with the same digits-only regex. On failure they log an error and return null; otherwise they
 * pass the id to a private builder that starts from the shared base builder. The two builders
 * differ only in sending image=<id> versus a map parameter with no id.
 */
package com.zendelix.sdk.api.socialshareimage

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.SocialShareImageModule
import com.zendelix.sdk.utils.UriBuilder

public class SocialShareImageApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    SocialShareImageModule {

    /**
     * Example: ooiId "123", imageId "45", size null and imperial false give the query i=123,
     * image=45, size=BEST's identifier and _quantityMap=default.
     */
    private fun getShareImageUriBuilder(
        ooiId: String,
        imageId: String,
        size: SocialShareImageModule.Size?,
        distanceUnitTypeImperial: Boolean
    ): UriBuilder {
        // removePath("v2") runs before shareImage is appended, so this endpoint's path is built
        // without a v2 segment.
        return getBaseUriBuilder(false)
            .removePath("v2")
            .appendPath("shareImage")
            .appendQueryParameter("i", ooiId)
            .appendQueryParameter("image", imageId)
            .appendQueryParameter("size", size?.identifier ?: SocialShareImageModule.Size.BEST.identifier)
            .appendQueryParameter("_quantityMap", if (distanceUnitTypeImperial) "defaultNonSI" else "default")
    }

    private fun getShareMapUriBuilder(
        ooiId: String,
        size: SocialShareImageModule.Size?,
        distanceUnitTypeImperial: Boolean
    ): UriBuilder {
        return getBaseUriBuilder(false)
            .removePath("v2")
            .appendPath("shareImage")
            .appendQueryParameter("i", ooiId)
            .appendQueryParameter("map", null)
            .appendQueryParameter("size", size?.identifier ?: SocialShareImageModule.Size.BEST.identifier)
            .appendQueryParameter("_quantityMap", if (distanceUnitTypeImperial) "defaultNonSI" else "default")
    }

    /**
     * Replaces the base caching defaults for this module with options that set only maxStale.
     */
    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions.builder().maxStale(2419200).build()

    override fun getSocialImageUrl(
        ooiId: String?,
        imageId: String?,
        size: SocialShareImageModule.Size?,
        distanceUnitTypeImperial: Boolean
    ): String? {
        // [0-9]+ must match the whole string with at least one digit, so "", "12a" and "-5" are
        // all rejected before any URL is built.
        if (
            ooiId == null
            || !"[0-9]+".toRegex().matches(ooiId)
            || imageId == null
            || !"[0-9]+".toRegex().matches(imageId)
        ) {
            configuration.logger.e(SocialShareImageModule::class.java.name, "ooiId or imageId parameter was invalid")
            return null
        }

        return getShareImageUriBuilder(ooiId, imageId, size, distanceUnitTypeImperial).build().toString()
    }

    override fun getSocialMapUrl(
        ooiId: String?,
        size: SocialShareImageModule.Size?,
        distanceUnitTypeImperial: Boolean
    ): String? {
        // Uses the same digits-only rule as getSocialImageUrl; size and the unit flag are not
        // checked and fall back inside the builder.
        if (
            ooiId == null
            || !"[0-9]+".toRegex().matches(ooiId)
        ) {
            configuration.logger.e(SocialShareImageModule::class.java.name, "id parameter was invalid")
            return null
        }

        return getShareMapUriBuilder(ooiId, size, distanceUnitTypeImperial).build().toString()
    }
}

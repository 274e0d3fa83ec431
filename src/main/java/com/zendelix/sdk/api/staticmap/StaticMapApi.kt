/*
 * Builds a static-map image URL for an object with a numeric id from the configured API server,
 * project, key and locale language. It returns null and logs an error when the id is not all
 * digits. The one-argument overload passes a null size, which the builder replaces with L_SQUARE.
 */
package com.zendelix.sdk.api.staticmap

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.OABase
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.modules.StaticMapModule
import com.zendelix.sdk.utils.UriBuilder

public class StaticMapApi(oa: OABase, configuration: Configuration) :
    BaseApi(oa, configuration),
    StaticMapModule {

    private fun getStaticMapUriBuilder(id: String, size: StaticMapModule.Size?): UriBuilder {
        // Unlike the share-image builders, this one starts from an empty UriBuilder, so scheme,
        // authority, path segments and credential parameters are all set here.
        return UriBuilder()
            .scheme(configuration.apiServer.scheme)
            .authority(configuration.apiServer.authority)
            .appendPath("api")
            .appendPath("staticmap")
            .appendQueryParameter("project", configuration.projectId)
            .appendQueryParameter("key", configuration.apiKey)
            .appendQueryParameter("lang", getLanguageFromLocale(configuration.locale))
            .appendQueryParameter("i", id)
            .appendQueryParameter("size", size?.identifier ?: StaticMapModule.Size.L_SQUARE.identifier)
    }

    override fun getDefaultCachingOptions(): CachingOptions
        = CachingOptions.builder().maxStale(2419200).build()

    override fun getStaticMapUrl(id: String?): String? {
        // A null size here ends up as StaticMapModule.Size.L_SQUARE in the size query parameter.
        return getStaticMapUrl(id, null)
    }

    override fun getStaticMapUrl(id: String?, size: StaticMapModule.Size?): String? {
        // "" fails the regex because [0-9]+ needs at least one digit; "12a" fails because the
        // whole string must match.
        if (
            id == null
            || !"[0-9]+".toRegex().matches(id)
        ) {
            configuration.logger.e(StaticMapModule::class.java.name, "id parameter was invalid")
            return null
        }

        return getStaticMapUriBuilder(id, size).build().toString()
    }
}

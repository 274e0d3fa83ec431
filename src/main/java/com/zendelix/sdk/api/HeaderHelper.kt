/*
 * Produces the values for the Accept-Language and Authorization headers. It turns a locale list
 * into a weighted language list and puts credentials in front of any existing authorization value.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.Configuration
import com.zendelix.sdk.utils.UriBuilder
import java.util.Locale

/** Builds the values of HTTP request header fields. */
internal object HeaderHelper {

    @JvmStatic
    fun acceptedLanguageHeaderValue(locales: List<Locale>): String {
        // An empty list falls back to the default locale, so reduce always has at least one
        // element.
        val localeList = locales.ifEmpty { listOf(Locale.getDefault()) }

        // Each following language gets a quality lowered by 0.1
        var weight = 1.0
        // The first tag gets no q value. [en-US, de, fr] yields "en-US, de;q=0.9, fr;q=0.8", with
        // %.1f rounding away the drift from repeated subtraction.
        var languageValue = localeList.map { it.toLanguageTag() }.reduce { headerValue, language ->
            weight -= 0.1
            headerValue + ", " + language + ";q=" + ("%.1f".format(Locale.ENGLISH, weight))
        }

        return languageValue
    }

    @JvmStatic
    fun authorizationHeaderValue(configuration: Configuration, currentAuthorizationValue: String?): String? =
        authorizationHeaderValue(configuration.credentials, currentAuthorizationValue)

    @JvmStatic
    fun authorizationHeaderValue(credentials: String?, currentAuthorizationValue: String?): String? {
        // Without credentials, the current value is returned unchanged, possibly null. Otherwise
        // the credentials come first in the comma-joined tokens.
        credentials ?: return currentAuthorizationValue

        val authorizationValue: String? = UriBuilder.joinTokens(",", listOf(credentials, currentAuthorizationValue))
        return authorizationValue
    }

}

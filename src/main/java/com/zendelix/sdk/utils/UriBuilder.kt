package com.zendelix.sdk.utils

import okhttp3.HttpUrl
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Builds URLs from a scheme, an authority ("host" or "host:port"), path segments and query parameters.
 * Null parts are left out.
 */
class UriBuilder {

    private var scheme: String = "https"
    private var authority: String? = null
    private val segments = mutableListOf<String>()
    private val parameters = mutableListOf<Pair<String, String>>()

    fun scheme(scheme: String?): UriBuilder = apply { scheme?.let { this.scheme = it } }

    fun authority(authority: String?): UriBuilder = apply { this.authority = authority }

    /** Appends [path]; a path with slashes adds one segment per part. */
    fun appendPath(path: String?): UriBuilder = apply {
        path?.split('/')?.filter { it.isNotEmpty() }?.let { segments += it }
    }

    /** Removes every path segment equal to [segment]. */
    fun removePath(segment: String): UriBuilder = apply { segments.removeAll { it == segment } }

    fun appendQueryParameter(name: String, value: String?): UriBuilder = apply {
        if (value != null) parameters += name to value
    }

    /** The query part: the parameters, URL-encoded and joined with "&". */
    fun createQuery(): String =
        parameters.joinToString("&") { (name, value) -> encode(name) + "=" + encode(value) }

    fun build(): HttpUrl {
        val (host, port) = authority.orEmpty().let { value ->
            val i = value.lastIndexOf(':')
            if (i > 0 && !value.endsWith("]") && value.substring(i + 1).all { it.isDigit() } && i < value.length - 1) {
                value.substring(0, i) to value.substring(i + 1).toInt()
            } else {
                value to null
            }
        }
        return HttpUrl.Builder()
            .scheme(scheme)
            .host(host.removePrefix("[").removeSuffix("]"))
            .apply { port?.let { port(it) } }
            .apply {
                segments.forEach { addPathSegment(it) }
                parameters.forEach { (name, value) -> addQueryParameter(name, value) }
            }
            .build()
    }

    override fun toString(): String = build().toString()

    companion object {

        private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

        /** The parameters of a query string ("a=1&b=2", with or without "?"); empty for null. */
        @JvmStatic
        fun parseQuery(query: String?): Map<String, String> =
            query.orEmpty().removePrefix("?").split('&').filter { it.isNotEmpty() }.associate { part ->
                val i = part.indexOf('=')
                val name = if (i < 0) part else part.substring(0, i)
                val value = if (i < 0) "" else part.substring(i + 1)
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }

        /** The non-blank texts of [tokens] (after [transform]) joined with [delimiter]. */
        @JvmStatic
        @JvmOverloads
        fun <T> joinTokens(delimiter: String, tokens: Iterable<T>?, transform: ((T) -> CharSequence?)? = null): String =
            (tokens ?: emptyList())
                .mapNotNull { token -> if (transform != null) transform(token) else token?.toString() }
                .filter { it.isNotBlank() }
                .joinToString(delimiter)
    }
}

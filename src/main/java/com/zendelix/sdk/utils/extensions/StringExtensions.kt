package com.zendelix.sdk.utils.extensions

/**
 * This string as a URL OkHttp accepts: one that already starts with http:// or https:// is
 * returned as it is, a scheme-relative one ("//host/path") gets "https:" and one without a
 * scheme gets "https://".
 */
fun String.ensureHttpUrl(): String {
    val lower = lowercase()
    return when {
        lower.startsWith("http://") || lower.startsWith("https://") -> this
        startsWith("//") -> "https:$this"
        else -> "https://$this"
    }
}

package com.zendelix.sdk

import com.zendelix.sdk.api.CanceledException
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Request delegate that simply **rewrites** the scheme, hostname and port of all
 * outgoing requests.
 *
 * If the rewritten url is invalid, the original request is passed on unchanged.
 */
internal class HostRewriteRequestDelegate(private val customHost: String) : RequestDelegate {

    @Throws(CanceledException::class, IOException::class)
    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): Response {
        return try {
            var newHost: String
            var newPort: Int
            var newScheme: String

            if (
                customHost.startsWith("http") &&
                customHost.count { it == ':' } == 2
            ) {
                // Custom host with scheme and port specified (e.g. http://localhost:123)
                newScheme = customHost.substringBefore(":")
                newHost = customHost
                    .substringAfter(":")
                    .substringBefore(":")
                    .replace("//", "")
                newPort = customHost
                    .substringAfterLast(":", "")
                    .toIntOrNull()
                    .let { it ?: request.url.port }
            } else if (
                customHost.startsWith("http") &&
                customHost.count { it == ':' } == 1
            ) {
                // Custom host with scheme and without port specified (e.g. http://localhost)
                newScheme = customHost.substringBefore(":")
                newHost = customHost
                    .substringAfter(":")
                    .replace("//", "")
                // Without a port, the port follows the scheme: 443 for https, 80 otherwise.
                newPort = if (customHost.startsWith("https"))
                    443
                else
                    80
            } else if (
                !customHost.startsWith("http") &&
                customHost.count { it == ':' } == 1
            ) {
                // Custom host with port only specified (e.g. localhost:123)
                newHost = customHost.substringBeforeLast(":")
                // E.g. "localhost:123" gives host "localhost", port 123, scheme https.
                newPort = customHost
                    .substringAfterLast(":", "")
                    .toIntOrNull()
                    .let { it ?: request.url.port }
                newScheme = "https"
            } else {
                // Custom host
                newHost = customHost
                // A bare host always gets https on port 443.
                newScheme = "https"
                newPort = 443
            }

            // The URL builder throws IllegalArgumentException for an invalid host or scheme, which
            // is handled below.
            val newUrl = request.url.newBuilder()
                .host(newHost)
                .port(newPort)
                .scheme(newScheme)
                .build()

            requestHandler.request(request.newBuilder().url(newUrl).build(), cachingOptions)
        } catch (e: IllegalArgumentException) {
            // The original request is sent unchanged. This also catches an
            // IllegalArgumentException thrown while sending the rewritten request, which then goes
            // out a second time unchanged.
            requestHandler.request(request, cachingOptions)
        }
    }

}

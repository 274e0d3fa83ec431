/*
 * Looks up resources in the app's own package by name and type, and builds or recognises
 * android.resource URIs. A lookup that finds nothing gives identifier 0. hasResource and
 * resourceIdOrNull both read that 0 as "not found", and stringResource builds on resourceIdOrNull.
 */
package app.snippet

import android.content.Context
import android.net.Uri
import androidx.annotation.Keep

@Keep
fun resourceUri(context: Context, resourceId: Int): String {
    return Uri.parse("android.resource://${context.packageName}/$resourceId").toString()
}

@Keep
fun hasResource(context: Context, resourceName: String?, resourceType: String?): Boolean {
    return resourceId(context, resourceName, resourceType) != 0
}

@Keep
fun resourceId(context: Context, resourceName: String?, resourceType: String?): Int {
    return context.resources.getIdentifier(resourceName, resourceType, context.packageName)
}

@Keep
fun resourceIdOrNull(context: Context, resourceName: String?, resourceType: String?): Int? {
    return resourceId(context, resourceName, resourceType).takeIf { it != 0 }
}

@Keep
fun isAndroidResourceUri(uri: String?): Boolean {
    return uri?.startsWith("android.resource://") == true
}

@Keep
fun stringResource(context: Context, resourceName: String?): String? {
    // Returns null instead of calling getString when no string resource has that name.
    return resourceIdOrNull(context, resourceName, "string")?.let { context.getString(it) }
}

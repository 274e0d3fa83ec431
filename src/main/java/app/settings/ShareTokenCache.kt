/*
 * Keeps share tokens in a private SharedPreferences file, each stored under its OOI id as key.
 * Null context or id turns every call into a no-op; clearTokens wipes all entries at once.
 */
package app.settings

import android.content.Context

object ShareTokenCache {

    private const val SHARED_PREFS_NAME = "preferences_share_token_cache"

    @JvmStatic
    fun clearTokens(context: Context?) {
        context?.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
    }

    @JvmStatic
    fun getToken(context: Context?, ooiId: String?): String? {
        // Yields null when context or id is null, or nothing is stored.
        return if (null != ooiId && null != context) {
            context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)?.getString(ooiId, null)
        } else null
    }

    @JvmStatic
    fun putToken(context: Context?, ooiId: String?, shareToken: String?) {
        // A null token writes nothing, so any earlier token for that id stays.
        if (null != ooiId && null != shareToken && null != context) {
            context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)?.edit()
                ?.putString(ooiId, shareToken)?.apply()
        }
    }

}

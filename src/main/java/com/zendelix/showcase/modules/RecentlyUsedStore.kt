/*
 * Keeps up to three recently used type and category id pairs in a private preferences file as a
 * single comma-joined string. The companion helpers create a new instance on every call. This
 * works because getSharedPreferences returns the same shared object for the same file name, so
 * reads, writes and listener registrations all reach one store.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.objects.ooi.snippet.OoiType

class RecentlyUsedStore(
    private val context: Context
) {

    companion object {
        @JvmStatic
        fun recordUsage(
            context: Context,
            type: OoiType,
            categoryId: String
        ) {
            val store = RecentlyUsedStore(context)
            store.recordUsage(type, categoryId)
        }

        @JvmStatic
        fun getRecentlyUsed(
            context: Context
        ): List<Pair<OoiType, String>> {
            val store = RecentlyUsedStore(context)
            return store.getRecentlyUsed()
        }

        @JvmStatic
        fun registerListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener
        ) {
            val store = RecentlyUsedStore(context)
            val preferences = store.preferences
            preferences.registerOnSharedPreferenceChangeListener(listener)
        }

        @JvmStatic
        fun unregisterListener(
            context: Context,
            listener: SharedPreferences.OnSharedPreferenceChangeListener
        ) {
            val store = RecentlyUsedStore(context)
            val preferences = store.preferences
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    private val preferences: SharedPreferences = context.getSharedPreferences(
        "create_location_settings",
        Context.MODE_PRIVATE
    )

    fun getRecentlyUsed(): List<Pair<OoiType, String>> {
        return loadRecentlyUsed()
    }

    /**
     * Moves the pair to the front, removing any earlier copy, and keeps only the first three. For
     * example, [A,B,C] with B recorded becomes [B,A,C], and recording D gives [D,A,B,C] and then
     * [D,A,B].
     */
    fun recordUsage(
        type: OoiType,
        categoryId: String
    ) {
        var currentRecentlyUsed = getRecentlyUsed().toMutableList()
        val pair = Pair(type, categoryId)
        if (currentRecentlyUsed.contains(pair)) {
            currentRecentlyUsed.remove(pair)
        }
        currentRecentlyUsed.add(0, pair)
        if (currentRecentlyUsed.size > 3) {
            currentRecentlyUsed = currentRecentlyUsed.dropLast(currentRecentlyUsed.size - 3).toMutableList()
        }
        save(currentRecentlyUsed)
    }

    // Entries are stored as alternating type and category id values; spaces from the separator are stripped
    private fun loadRecentlyUsed(): List<Pair<OoiType, String>> {
        val recentlyUsed = mutableListOf<Pair<OoiType, String>>()
        // A missing key reads as an empty string. That splits into one element, fails the size
        // check and gives an empty list.
        val recentlyUsedString = preferences.getString("RECENTLY_USED", "")
        recentlyUsedString?.let { str ->
            val split = str.replace(" ", "")
                .split(",")
            if (split.isNotEmpty() && split.size > 1) {
                // Even indexes hold the type's raw value, and the following index holds its
                // category id.
                for (i in 0 until split.size step 2) {
                    recentlyUsed.add(Pair(OoiType.from(split[i]), split[i + 1]))
                }
            }
        }
        return recentlyUsed
    }

    fun save(recentlyUsed: List<Pair<OoiType, String>>) {
        writePairs(recentlyUsed)
    }

    /**
     * Flattens the pairs to [type1, id1, type2, id2] and joins them with joinToString's default ",
     * " separator. A null raw value is written as an empty string.
     */
    private fun writePairs(typeIdPairs: List<Pair<OoiType, String>>) {
        val pairStringArray = typeIdPairs.map {
            listOf(it.first.mRawValue, it.second)
        }.flatten().toTypedArray()
        val pairString = pairStringArray.toList().joinToString {
            it ?: ""
        }
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background. Registered change listeners are notified of the write.
        preferences.edit().putString("RECENTLY_USED", pairString).apply()
    }

}

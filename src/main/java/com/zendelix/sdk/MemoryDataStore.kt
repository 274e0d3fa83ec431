/*
 * Keeps string values in a process-wide map held by the companion object and split by store name.
 * Every instance created with the same name sees and changes the same entries.
 */
package com.zendelix.sdk

/**
 * An in-memory [DataStore] implementation.
 *
 * Values are kept in memory as long as the JVM is running or manually removed.
 */
internal class MemoryDataStore(private val name: String) : DataStore {

    companion object {
        private val store = mutableMapOf<String, MutableMap<String, String>>()
    }

    private fun map(): MutableMap<String, String> {
        return store.getOrPut(name, { mutableMapOf() })
    }

    override fun clear() {
        map().clear()
    }

    override fun getValue(moduleName: String?, key: String): String? {
        return map()[makeKey(moduleName, key)]
    }

    /**
     * A null value removes the key instead of storing null, since the map holds only non-null
     * strings.
     */
    override fun setValue(moduleName: String?, key: String, value: String?) {
        val actualKey = makeKey(moduleName, key)
        map().run {
            if (value == null) remove(actualKey) else set(actualKey, value)
        }
    }

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) {
        keyValuePairs.forEach { (key, value) ->
            setValue(moduleName, key, value)
        }
    }

    override fun clear(moduleName: String?) {
        if (moduleName == null) {
            clear()
        } else {
            map().run {
                // filter builds a separate list first, so keys are removed after the iteration
                // over the map, not during it.
                keys.filter { it.startsWith(makeKey(moduleName, "")) }.forEach { key ->
                    remove(key)
                }
            }
        }
    }

}

package com.zendelix.sdk

/**
 * A key/value store whose keys are grouped per module name.
 */
public interface DataStore {

    public fun clear()

    public fun clear(moduleName: String?)

    public fun getValue(moduleName: String?, key: String): String?

    public fun setValue(moduleName: String?, key: String, value: String?)

    public fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>)

    /** Keys of one module share the prefix `makeKey(moduleName, "")`. */
    public fun makeKey(moduleName: String?, key: String): String =
        if (moduleName == null) key else "$moduleName:$key"
}

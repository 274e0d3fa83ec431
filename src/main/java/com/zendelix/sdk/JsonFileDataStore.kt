package com.zendelix.sdk

import java.io.File

/**
 * A [FileDataStore] in the given file, which it creates (as an empty JSON object) when missing. Every SDK instance has
 * its own store over the same file and they are used from several threads, so each access is serialized here: a read
 * during another instance's write would find half a file, which FileDataStore discards with the stored session.
 */
internal class JsonFileDataStore(file: File) : FileDataStore(file.also { ensureFile(it) }) {

    override fun clear() = synchronized(LOCK) { super.clear() }

    override fun clear(moduleName: String?) = synchronized(LOCK) { super.clear(moduleName) }

    override fun getValue(moduleName: String?, key: String): String? = synchronized(LOCK) { super.getValue(moduleName, key) }

    override fun setValue(moduleName: String?, key: String, value: String?) = synchronized(LOCK) { super.setValue(moduleName, key, value) }

    override fun setValues(moduleName: String?, keyValuePairs: Map<String, String?>) =
        synchronized(LOCK) { super.setValues(moduleName, keyValuePairs) }

    private companion object {
        val LOCK = Any()

        fun ensureFile(file: File) {
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.writeText("{}")
            }
        }
    }
}

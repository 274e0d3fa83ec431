package com.zendelix.sdk

import java.io.File

/** A [FileDataStore] in the given file, which it creates (as an empty JSON object) when missing. */
internal class JsonFileDataStore(file: File) : FileDataStore(file.also { ensureFile(it) }) {

    private companion object {
        fun ensureFile(file: File) {
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.writeText("{}")
            }
        }
    }
}

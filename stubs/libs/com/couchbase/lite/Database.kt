// Stand-in for the Couchbase Lite library, which is not served here: a database is one SQLite file
// (documents as JSON rows, values bound as parameters) with an in-memory copy that queries run over.
package com.couchbase.lite

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.Date

class Database(val name: String, config: DatabaseConfiguration) {
    private val store: Store = Store.open(File(config.directory, "$name.cblite.sqlite"))

    val defaultCollection: Collection? get() = store.collection

    fun inBatch(work: UnitOfWork<*>) = store.inBatch { work.run() }

    fun performMaintenance(type: MaintenanceType): Boolean = store.compact()

    /**
     * close does nothing here, so this database and its store stay usable; in Couchbase Lite a
     * closed database throws when it is used again.
     */
    fun close() {}

    companion object {
        @JvmField
        val log: Log = Log()
    }
}

class Collection internal constructor(private val store: Store) {
    fun getDocument(id: String): Document? = store.get(id)?.let { Document(id, it) }

    fun save(document: MutableDocument) = store.put(document.id, document.content)

    fun purge(document: Document) = purge(document.id)

    fun purge(id: String) {
        if (!store.remove(id)) throw CouchbaseLiteException("Document not found: $id")
    }

    fun setDocumentExpiration(id: String, expiration: Date?) = store.setExpiration(id, expiration?.time)

    fun getDocumentExpiration(id: String): Date? = store.getExpiration(id)?.let { Date(it) }

    internal fun snapshot(): List<Pair<String, Map<String, Any?>>> = store.snapshot()
}

/** One open SQLite file, shared by every Database opened on the same path in this process. */
internal class Store private constructor(file: File) {
    private val db: SQLiteDatabase
    private val docs = LinkedHashMap<String, Map<String, Any?>>()
    private val expirations = HashMap<String, Long>()
    val collection = Collection(this)

    init {
        file.parentFile?.mkdirs()
        db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.execSQL("CREATE TABLE IF NOT EXISTS docs (id TEXT PRIMARY KEY, body TEXT NOT NULL, expires INTEGER)")
        load()
    }

    private fun load() {
        docs.clear()
        expirations.clear()
        db.rawQuery("SELECT id, body, expires FROM docs ORDER BY rowid", null).use { c ->
            while (c.moveToNext()) {
                @Suppress("UNCHECKED_CAST")
                docs[c.getString(0)] = jsonMapper.readValue(c.getString(1), Map::class.java) as Map<String, Any?>
                if (!c.isNull(2)) expirations[c.getString(0)] = c.getLong(2)
            }
        }
    }

    @Synchronized
    fun get(id: String): Map<String, Any?>? {
        purgeExpired()
        return docs[id]
    }

    @Synchronized
    fun put(id: String, content: Map<String, Any?>) {
        val body = jsonMapper.writeValueAsString(content)
        val values = ContentValues().apply { put("body", body) }
        if (db.update("docs", values, "id = ?", arrayOf(id)) == 0) {
            values.put("id", id)
            db.insertOrThrow("docs", null, values)
        }
        @Suppress("UNCHECKED_CAST")
        docs[id] = copyValue(content) as Map<String, Any?>
    }

    @Synchronized
    fun remove(id: String): Boolean {
        val removed = docs.remove(id) != null
        expirations.remove(id)
        db.delete("docs", "id = ?", arrayOf(id))
        return removed
    }

    @Synchronized
    fun setExpiration(id: String, millis: Long?) {
        if (!docs.containsKey(id)) throw CouchbaseLiteException("Document not found: $id")
        if (millis == null) expirations.remove(id) else expirations[id] = millis
        db.update("docs", ContentValues().apply { put("expires", millis) }, "id = ?", arrayOf(id))
    }

    @Synchronized
    fun getExpiration(id: String): Long? = expirations[id]

    @Synchronized
    fun snapshot(): List<Pair<String, Map<String, Any?>>> {
        purgeExpired()
        return docs.map { it.key to it.value }
    }

    @Synchronized
    fun inBatch(work: () -> Unit) {
        db.beginTransaction()
        try {
            work()
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            db.endTransaction()
            load()
            throw CouchbaseLiteException(e.message, e)
        }
        db.endTransaction()
    }

    @Synchronized
    fun compact(): Boolean {
        purgeExpired()
        if (!db.inTransaction()) db.execSQL("VACUUM")
        return true
    }

    /**
     * Expired documents go only when get, snapshot or compact runs, whereas Couchbase Lite purges
     * them in the background; until then getExpiration still reports a document whose time has
     * passed.
     */
    private fun purgeExpired() {
        val now = System.currentTimeMillis()
        expirations.filterValues { it <= now }.keys.forEach { remove(it) }
    }

    companion object {
        private val open = HashMap<String, Store>()

        @Synchronized
        fun open(file: File): Store = open.getOrPut(file.absolutePath) { Store(file) }
    }
}

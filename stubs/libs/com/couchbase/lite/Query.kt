// Stand-in for the Couchbase Lite library, which is not served here: the query builder and its results,
// run over a snapshot of the collection (filter, sort, count, offset/limit, projection).
package com.couchbase.lite

/**
 * Couchbase Lite's Query also has parameters, change listeners and explain; this stub has only
 * execute.
 */
interface Query {
    fun execute(): ResultSet
}

class DataSource private constructor(internal val collection: Collection) {
    companion object {
        @JvmStatic
        fun collection(collection: Collection): DataSource = DataSource(collection)
    }
}

open class SelectResult internal constructor(internal val expression: Expression, internal val alias: String?) {
    fun `as`(alias: String): SelectResult = SelectResult(expression, alias)

    /**
     * An unaliased column that is neither a property nor Meta.id is always named "$1" in this
     * stub, while Couchbase Lite numbers such columns "$1", "$2" and on.
     */
    internal val columnName: String
        get() = alias ?: when (expression) {
            is PropertyExpression -> expression.path.substringAfterLast('.')
            Meta.id -> "id"
            else -> "$1"
        }

    companion object {
        @JvmStatic
        fun expression(expression: Expression): SelectResult = SelectResult(expression, null)
    }
}

class Ordering private constructor(internal val expression: Expression, internal val descending: Boolean) {
    fun ascending(): Ordering = Ordering(expression, false)
    fun descending(): Ordering = Ordering(expression, true)

    companion object {
        @JvmStatic
        fun property(path: String): Ordering = Ordering(Expression.property(path), false)

        @JvmStatic
        fun expression(expression: Expression): Ordering = Ordering(expression, false)
    }
}

object QueryBuilder {
    @JvmStatic
    fun select(vararg results: SelectResult): Select = Select(QueryParts(results.toList()))
}

internal data class QueryParts(
    val selects: List<SelectResult>,
    val source: DataSource? = null,
    val where: Expression? = null,
    val orderings: List<Ordering> = emptyList(),
    val limit: Expression? = null,
    val offset: Expression? = null,
)

open class BuilderQuery internal constructor(internal val parts: QueryParts) : Query {
    override fun execute(): ResultSet {
        val source = parts.source ?: throw CouchbaseLiteException("Query has no data source")
        var rows = source.collection.snapshot()
            .map { (id, doc) -> EvalContext(id, doc) }
            .filter { ctx -> parts.where?.let { isTrue(it.eval(ctx)) } ?: true }
        if (parts.orderings.isNotEmpty()) {
            rows = rows.sortedWith { a, b ->
                for (ordering in parts.orderings) {
                    val c = orderValue(ordering.expression.eval(a), ordering.expression.eval(b))
                    if (c != 0) return@sortedWith if (ordering.descending) -c else c
                }
                0
            }
        }
        val names = parts.selects.map { it.columnName }
        val constant = EvalContext("", emptyMap())
        if (parts.selects.any { it.expression is CountExpression }) {
            val values = parts.selects.map { select ->
                val counted = (select.expression as? CountExpression)?.counted
                if (counted != null) rows.count { it -> counted.eval(it).let { v -> v !== Missing && v != null } }
                else rows.firstOrNull()?.let { select.expression.eval(it) }
            }
            return ResultSet(listOf(Result(names, values)))
        }
        val offset = parts.offset?.let { asInt(it.eval(constant)) } ?: 0
        val limit = parts.limit?.let { asInt(it.eval(constant)) } ?: Int.MAX_VALUE
        return ResultSet(rows.drop(offset.coerceAtLeast(0)).take(limit.coerceAtLeast(0)).map { ctx ->
            Result(names, parts.selects.map { it.expression.eval(ctx) })
        })
    }

    private fun rank(value: Any?): Int = when (value) {
        Missing -> 0
        null -> 1
        is Boolean -> 2
        is Number -> 3
        is String -> 4
        is List<*> -> 5
        else -> 6
    }

    private fun orderValue(a: Any?, b: Any?): Int {
        val ra = rank(a)
        val rb = rank(b)
        return if (ra != rb) ra.compareTo(rb) else compareValues(a, b) ?: 0
    }
}

class Select internal constructor(parts: QueryParts) : BuilderQuery(parts) {
    fun from(dataSource: DataSource): From = From(parts.copy(source = dataSource))
}

class From internal constructor(parts: QueryParts) : BuilderQuery(parts) {
    fun where(expression: Expression): Where = Where(parts.copy(where = expression))
    fun orderBy(vararg orderings: Ordering): OrderBy = OrderBy(parts.copy(orderings = orderings.toList()))
}

class Where internal constructor(parts: QueryParts) : BuilderQuery(parts) {
    fun orderBy(vararg orderings: Ordering): OrderBy = OrderBy(parts.copy(orderings = orderings.toList()))
    fun limit(limit: Expression): Limit = Limit(parts.copy(limit = limit))
    fun limit(limit: Expression, offset: Expression): Limit = Limit(parts.copy(limit = limit, offset = offset))
}

class OrderBy internal constructor(parts: QueryParts) : BuilderQuery(parts) {
    fun limit(limit: Expression): Limit = Limit(parts.copy(limit = limit))
    fun limit(limit: Expression, offset: Expression): Limit = Limit(parts.copy(limit = limit, offset = offset))
}

class Limit internal constructor(parts: QueryParts) : BuilderQuery(parts)

/**
 * This stub's results can be iterated again, and allResults always returns every row; Couchbase
 * Lite's ResultSet is read once, so iterating or calling allResults consumes the rows it returns.
 */
class ResultSet internal constructor(private val results: List<Result>) : Iterable<Result> {
    override fun iterator(): Iterator<Result> = results.iterator()
    fun allResults(): List<Result> = results
}

class Result internal constructor(private val names: List<String>, values: List<Any?>) {
    private val values = values.map { if (it === Missing) null else it }

    private fun value(key: String): Any? = names.indexOf(key).let { if (it >= 0) values[it] else null }
    private fun value(index: Int): Any? = values.getOrNull(index)

    val keys: List<String> get() = names
    fun count(): Int = values.size
    fun contains(key: String): Boolean = names.contains(key)
    fun getValue(key: String): Any? = copyValue(value(key))
    fun getString(key: String): String? = value(key) as? String
    fun getString(index: Int): String? = value(index) as? String
    fun getInt(key: String): Int = asInt(value(key))
    fun getInt(index: Int): Int = asInt(value(index))
    fun getLong(key: String): Long = asLong(value(key))
    fun getLong(index: Int): Long = asLong(value(index))
    fun getDouble(key: String): Double = asDouble(value(key))
    fun getDouble(index: Int): Double = asDouble(value(index))
    fun getDictionary(key: String): Dictionary? = asDictionary(value(key))
}

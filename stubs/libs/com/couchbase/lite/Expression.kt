// Stand-in for the Couchbase Lite library, which is not served here: query expressions, evaluated in
// memory against each document with N1QL-like rules (MISSING and null propagate, only true matches).
package com.couchbase.lite

internal object Missing

internal class EvalContext(val id: String, val doc: Map<String, Any?>, val vars: Map<String, Any?> = emptyMap()) {
    fun with(name: String, value: Any?) = EvalContext(id, doc, vars + (name to value))
}

/** Follows a path such as `json.meta.id` or `json.bbox[0][1]` from [root]. */
internal fun resolvePath(root: Any?, segments: List<Any>): Any? {
    var current: Any? = root
    for (segment in segments) {
        current = when {
            segment is String && current is Map<*, *> -> if (current.containsKey(segment)) current[segment] else Missing
            segment is Int && current is List<*> -> current.getOrElse(segment) { Missing }
            else -> Missing
        }
        if (current === Missing) break
    }
    return current
}

internal fun parsePath(path: String): List<Any> {
    val segments = mutableListOf<Any>()
    for (part in path.split('.')) {
        val name = part.substringBefore('[')
        if (name.isNotEmpty()) segments += name
        Regex("\\[(\\d+)]").findAll(part).forEach { segments += it.groupValues[1].toInt() }
    }
    return segments
}

internal fun isTrue(value: Any?): Boolean = value == true

internal fun valuesEqual(a: Any?, b: Any?): Boolean =
    if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

internal fun compareValues(a: Any?, b: Any?): Int? = when {
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    a is String && b is String -> a.compareTo(b)
    a is Boolean && b is Boolean -> a.compareTo(b)
    else -> null
}

/** Runs [op] unless an operand is MISSING or null, which then decides the result. */
internal inline fun nullSafe(a: Any?, b: Any?, op: () -> Any?): Any? = when {
    a === Missing || b === Missing -> Missing
    a == null || b == null -> null
    else -> op()
}

abstract class Expression {
    internal abstract fun eval(ctx: EvalContext): Any?

    private fun binary(other: Expression, op: (Any?, Any?) -> Any?): Expression {
        val left = this
        return object : Expression() {
            override fun eval(ctx: EvalContext): Any? = op(left.eval(ctx), other.eval(ctx))
        }
    }

    private fun compare(other: Expression, test: (Int) -> Boolean): Expression =
        binary(other) { a, b -> nullSafe(a, b) { compareValues(a, b)?.let(test) } }

    fun and(expression: Expression): Expression = binary(expression) { a, b ->
        when {
            a == false || b == false -> false
            a == true && b == true -> true
            a === Missing || b === Missing -> Missing
            else -> null
        }
    }

    fun or(expression: Expression): Expression = binary(expression) { a, b ->
        when {
            a == true || b == true -> true
            a == false && b == false -> false
            a === Missing || b === Missing -> Missing
            else -> null
        }
    }

    fun equalTo(expression: Expression): Expression = binary(expression) { a, b -> nullSafe(a, b) { valuesEqual(a, b) } }

    fun notEqualTo(expression: Expression): Expression = binary(expression) { a, b -> nullSafe(a, b) { !valuesEqual(a, b) } }

    fun lessThan(expression: Expression): Expression = compare(expression) { it < 0 }

    fun lessThanOrEqualTo(expression: Expression): Expression = compare(expression) { it <= 0 }

    fun greaterThan(expression: Expression): Expression = compare(expression) { it > 0 }

    fun greaterThanOrEqualTo(expression: Expression): Expression = compare(expression) { it >= 0 }

    fun regex(expression: Expression): Expression = binary(expression) { a, b ->
        nullSafe(a, b) { if (a is String && b is String) Regex(b).containsMatchIn(a) else null }
    }

    fun `in`(vararg expressions: Expression): Expression {
        val left = this
        return object : Expression() {
            override fun eval(ctx: EvalContext): Any? {
                val value = left.eval(ctx)
                if (value === Missing || value == null) return value
                return expressions.any { valuesEqual(value, it.eval(ctx)) }
            }
        }
    }

    fun isValued(): Expression = unary(this) { it !== Missing && it != null }

    fun isNotValued(): Expression = unary(this) { it === Missing || it == null }

    companion object {
        internal fun unary(expression: Expression, op: (Any?) -> Any?): Expression = object : Expression() {
            override fun eval(ctx: EvalContext): Any? = op(expression.eval(ctx))
        }

        internal fun constant(value: Any?): Expression = object : Expression() {
            override fun eval(ctx: EvalContext): Any? = value
        }

        @JvmStatic
        fun property(path: String): Expression = PropertyExpression(path)

        @JvmStatic
        fun string(value: String?): Expression = constant(value)

        @JvmStatic
        fun intValue(value: Int): Expression = constant(value)

        @JvmStatic
        fun longValue(value: Long): Expression = constant(value)

        @JvmStatic
        fun doubleValue(value: Double): Expression = constant(value)

        @JvmStatic
        fun booleanValue(value: Boolean): Expression = constant(value)

        @JvmStatic
        fun negated(expression: Expression): Expression = not(expression)

        @JvmStatic
        fun not(expression: Expression): Expression = unary(expression) { if (it is Boolean) !it else it }
    }
}

internal class PropertyExpression(val path: String) : Expression() {
    private val segments = parsePath(path)
    override fun eval(ctx: EvalContext): Any? = resolvePath(ctx.doc, segments)
}

object Meta {
    @JvmField
    val id: Expression = object : Expression() {
        override fun eval(ctx: EvalContext): Any? = ctx.id
    }
}

object Function {
    @JvmStatic
    fun lower(expression: Expression): Expression = Expression.unary(expression) { if (it is String) it.lowercase() else it }

    @JvmStatic
    fun count(expression: Expression): Expression = CountExpression(expression)
}

/**
 * Evaluated for one document, this gives the operand's own value rather than a number; Couchbase
 * Lite's count is an aggregate over the result rows.
 */
internal class CountExpression(val counted: Expression) : Expression() {
    override fun eval(ctx: EvalContext): Any? = counted.eval(ctx)
}

class VariableExpression internal constructor(name: String) : Expression() {
    internal val variable = name.substringBefore('.').substringBefore('[')
    private val segments = parsePath(name).drop(1)

    override fun eval(ctx: EvalContext): Any? =
        if (ctx.vars.containsKey(variable)) resolvePath(ctx.vars[variable], segments) else Missing
}

object ArrayExpression {
    @JvmStatic
    fun any(variable: VariableExpression): ArrayExpressionIn = ArrayExpressionIn(variable)

    @JvmStatic
    fun variable(name: String): VariableExpression = VariableExpression(name)
}

class ArrayExpressionIn internal constructor(private val variable: VariableExpression) {
    fun `in`(expression: Expression): ArrayExpressionSatisfies = ArrayExpressionSatisfies(variable, expression)
}

class ArrayExpressionSatisfies internal constructor(
    private val variable: VariableExpression,
    private val array: Expression
) {
    fun satisfies(expression: Expression): Expression = object : Expression() {
        override fun eval(ctx: EvalContext): Any? {
            // Over a missing or non-array value no element satisfies, so the result is false.
            val values = array.eval(ctx) as? List<*> ?: return false
            return values.any { isTrue(expression.eval(ctx.with(variable.variable, it))) }
        }
    }
}

object ArrayFunction {
    @JvmStatic
    fun contains(expression: Expression, value: Expression): Expression = object : Expression() {
        override fun eval(ctx: EvalContext): Any? {
            val values = expression.eval(ctx)
            if (values !is List<*>) return if (values === Missing) Missing else null
            val wanted = value.eval(ctx)
            return values.any { valuesEqual(it, wanted) }
        }
    }
}

package strings

import android.content.Context
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import java.util.IllegalFormatException
import java.util.Locale

/**
 * Fills a string resource with values. Values given one after another fill the resource's placeholders
 * (%s, %d, %1$s, ...) in order, whatever the name of the method that adds them; [replace] swaps a literal
 * key such as "{title}". A plural resource is chosen by its count, which is also its value when no other
 * value is given.
 */
class StringTemplate private constructor(private val context: Context, private val template: String, private val count: Int?) {

    private val args = ArrayList<Any?>()
    private val replacements = LinkedHashMap<String, String>()

    fun arg(value: Any?) = apply { args.add(value) }
    fun argument(value: Any?) = arg(value)
    fun withArg(value: Any?) = arg(value)
    fun withArgument(value: Any?) = arg(value)
    fun withValue(value: Any?) = arg(value)
    fun withSecondValue(value: Any?) = arg(value)
    fun with(value: Any?) = arg(value)
    fun put(value: Any?) = arg(value)
    fun fill(value: Any?) = arg(value)
    fun add(value: Any?) = arg(value)
    fun text(value: Any?) = arg(value)
    fun first(value: Any?) = arg(value)
    fun second(value: Any?) = arg(value)
    fun withFirst(value: Any?) = arg(value)
    fun withSecond(value: Any?) = arg(value)
    fun withFrom(value: Any?) = arg(value)
    fun withTo(value: Any?) = arg(value)
    fun putFrom(value: Any?) = arg(value)
    fun putTo(value: Any?) = arg(value)
    fun high(value: Any?) = arg(value)
    fun low(value: Any?) = arg(value)
    fun withName(value: Any?) = arg(value)
    fun withLink(value: Any?) = arg(value)
    fun withTitle(value: Any?) = arg(value)
    fun withDistance(value: Any?) = arg(value)
    fun withDirection(value: Any?) = arg(value)
    fun append(value: Any?) = arg(value)
    fun value(value: Any?) = arg(value)

    fun replace(key: String, value: Any?) = apply { replacements[key] = value?.toString() ?: "" }
    fun placeholder(key: String, value: Any?) = replace(key, value)

    fun build(): String {
        val values = if (args.isEmpty() && count != null) listOf<Any?>(count) else args
        var text = if (values.isEmpty()) template else fill(template, values)
        for ((key, value) in replacements) text = text.replace(key, value)
        return text
    }

    fun format(): String = build()

    override fun toString(): String = build()

    private fun fill(template: String, values: List<Any?>): String {
        val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
        return try {
            String.format(locale, template, *values.toTypedArray())
        } catch (e: IllegalFormatException) {
            // A value of another type than its placeholder asks for: put the values in as text.
            var index = 0
            PLACEHOLDER.replace(template) { match ->
                val position = match.groupValues[1].toIntOrNull()?.minus(1) ?: index++
                values.getOrNull(position)?.toString() ?: ""
            }
        }
    }

    companion object {
        private val PLACEHOLDER = Regex("""%(?:(\d+)\$)?[-#+ 0,(]*\d*(?:\.\d+)?[a-zA-Z]""")

        @JvmStatic
        fun from(context: Context, @StringRes resId: Int) = StringTemplate(context, context.getString(resId), null)

        @JvmStatic
        fun create(context: Context, @StringRes resId: Int) = from(context, resId)

        @JvmStatic
        fun of(context: Context, @StringRes resId: Int) = from(context, resId)

        @JvmStatic
        fun builder(context: Context, @StringRes resId: Int) = from(context, resId)

        /** A template from text that is already at hand rather than from a resource. */
        @JvmStatic
        fun fromText(context: Context, text: String) = StringTemplate(context, text, null)

        @JvmStatic
        fun plural(context: Context, @PluralsRes resId: Int, count: Int) =
            StringTemplate(context, context.resources.getQuantityString(resId, count), count)
    }
}

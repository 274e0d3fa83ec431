package formatting

/**
 * A formatted number with its unit, e.g. "12.5" and "km". It reads as its text ("12.5 km"), so it can be set
 * on a TextView as it is.
 */
class FormattedValue @JvmOverloads constructor(val value: String, val unit: String, separator: String = "\u00A0") : CharSequence {

    val text: String = if (unit.isEmpty()) value else "$value$separator$unit"

    fun value(): String = value

    fun unit(): String = unit

    /** The number alone, as written in a range such as "5° – 12°". */
    fun rangeText(): String = value

    fun text(): String = text

    fun toText(): String = text

    /** The text; it was formatted in the formatter's locale already. */
    fun toText(locale: java.util.Locale): String = text

    fun toLocalizedText(locale: java.util.Locale): String = text

    fun asText(): String = text

    fun format(): String = text

    fun build(): String = text

    fun toDisplayString(): String = text

    override val length: Int get() = text.length

    override fun get(index: Int): Char = text[index]

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = text.subSequence(startIndex, endIndex)

    override fun toString(): String = text
}

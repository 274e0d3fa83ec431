package strings

/** Null-safe checks and conversions of texts. */
object StringUtils {

    @JvmStatic
    fun isNotEmpty(text: CharSequence?): Boolean = !text.isNullOrEmpty()

    @JvmStatic
    fun isNotBlank(text: CharSequence?): Boolean = !text.isNullOrBlank()

    /** True when [text] has a character that is not white space. */
    @JvmStatic
    fun hasText(text: CharSequence?): Boolean = !text.isNullOrBlank()

    @JvmStatic
    fun hasValue(text: CharSequence?): Boolean = !text.isNullOrBlank()

    @JvmStatic
    fun areEqual(first: CharSequence?, second: CharSequence?): Boolean = first?.toString() == second?.toString()

    @JvmStatic
    fun parseIntOrNull(text: String?): Int? = text?.trim()?.toIntOrNull()

    @JvmStatic
    fun toDoubleOrNull(text: String?): Double? = text?.trim()?.toDoubleOrNull()
}

/** The text in Unicode composed form (NFC), with surrounding whitespace removed, for titles built from resources. */
fun String.normalize(): String = java.text.Normalizer.normalize(this, java.text.Normalizer.Form.NFC).trim()

package utils

object StringUtils {

  /** True when the text holds something other than whitespace. */
  @JvmStatic
  fun hasValue(text: String?): Boolean = !text.isNullOrBlank()
}

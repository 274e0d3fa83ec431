package mapdata

/** Whether map content is loaded anew for a new map or style, or updated for a moved viewport. */
object SnippetLoadMode {
    enum class Type { LOAD, UPDATE }
}

package mainmenu

/**
 * Bottom padding the main activity hands to the map and to the fragments in the main container:
 * applied only while [enabled] (the bottom bar is shown).
 */
class PaddingState private constructor(@JvmField val enabled: Boolean, @JvmField val bottomPadding: Int) {

    val isEnabled: Boolean get() = enabled

    val bottom: Int get() = bottomPadding

    class Builder {
        private var showBottomBar = false
        private var peekHeight = 0

        fun showBottomBar(show: Boolean) = apply { showBottomBar = show }

        fun peekHeight(height: Int) = apply { peekHeight = height }

        fun build() = PaddingState(showBottomBar, peekHeight)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

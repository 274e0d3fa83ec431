package permission

import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * The TagCloud attribute set read by tag-cloud style views: index 0 column padding, 1 row padding.
 */
object TagCloudStyleable {
    @JvmField
    val TagCloud: IntArray = R.styleable.TagCloud
}

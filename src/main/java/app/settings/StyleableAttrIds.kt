package app.settings

import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Attribute sets of the app's custom views, for obtainStyledAttributes.
 */
object StyleableAttrIds {
    /** 0 long description, 1 header, 2 short description. */
    @JvmField
    val HeaderDescriptionView: IntArray = R.styleable.HeaderDescriptionView

    /** 0 mode, 1 audio guide, 2 labels, 3 images, 4 type. */
    @JvmField
    val OoiSnippetViews: IntArray = R.styleable.OoiSnippetViews
}

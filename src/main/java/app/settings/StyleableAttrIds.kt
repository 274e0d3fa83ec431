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

    /** 0 image, 1 drawable padding, 2 text, 3 text colour, 4 max width. */
    @JvmField
    val cardTextViewAttrs: IntArray = R.styleable.CardTextView

    /** 0 anchor view id. */
    @JvmField
    val dockingFooterBehaviorAttrs: IntArray = R.styleable.DockingFooterBehavior
}

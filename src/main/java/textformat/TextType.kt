package textformat

/** The purpose a formatted text is built for: shown on screen, or read out by a screen reader. */
enum class TextType {
    DISPLAY,
    ACCESSIBILITY_LABEL
}

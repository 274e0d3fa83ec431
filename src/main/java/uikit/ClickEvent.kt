package uikit

/** A click on a button, told apart as single or double. */
class ClickEvent private constructor() {
    enum class Kind { SINGLE_CLICK, DOUBLE_CLICK }
}

package profileactions

/**
 * A [ContentBinder] that requires an [ActionListener]
 */
interface ActionBinder : ContentBinder {
    /**
     * Sets the [ActionListener] that will be notified when an action is selected from this section.
     */
    fun setActionListener(actionListener: ActionListener?)
}

package profileactions

/**
 * Listener interface for action rows
 */
interface ActionListener {
    /**
     * Called with the action the user picked from a row.
     */
    fun onActionSelected(action: ProfileAction)
}

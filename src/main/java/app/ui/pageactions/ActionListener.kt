/*
 * Callback through which a chosen PageAction is reported to whoever handles it.
 */
package app.ui.pageactions

interface ActionListener {
    fun onActionSelected(action: PageAction)
}

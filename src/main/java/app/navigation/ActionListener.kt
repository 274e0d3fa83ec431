/*
 * Callback that receives the main-menu item a user acted on.
 */
package app.navigation

interface ActionListener {

    fun onAction(action: MainMenuItem)
}

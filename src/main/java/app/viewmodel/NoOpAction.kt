/*
 * Defines a shared do-nothing function object for callbacks whose outcome is not needed.
 */
package app.viewmodel

internal object NoOpAction : () -> Unit {
    override fun invoke() {
        // nop
    }
}

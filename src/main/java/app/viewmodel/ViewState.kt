/*
 * Bundles an enum state with optional data and a message; instances come only from create, which
 * defaults both to null.
 */
package app.viewmodel

class ViewState<S : Enum<*>, T> private constructor(
    val state: S,
    val data: T?,
    val message: String?,
) {

    companion object {

        fun <S : Enum<*>, T> create(
            state: S,
            data: T? = null,
            message: String? = null
        ): ViewState<S, T> {
            return ViewState(state, data, message)
        }
    }
}

package app.dialog

/** The app's dialog base under its older name; it behaves as [BaseDialogFragment2]. */
open class BaseDialogFragment : BaseDialogFragment2()

package app.gallery

import app.ui.screens.BaseDialogConfig
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * Asks for access to the device's photos so that images taken during a recording can be offered
 * for the track. Free for everybody: the FREE button goes on to the permission request, which the
 * parent fragment's [BaseDialogConfig.Listener] starts.
 */
class PhotoPermissionPrompt : BaseDialogConfig(
    BaseDialogConfig.Header(
        BaseDialogConfig.PermissionType.FREE,
        R.drawable.photo_permission_prompt,
        null,
        BaseDialogConfig.Prompt(
            R.string.photo_permission_prompt_header,
            listOf(
                R.string.photo_permission_prompt_bullet1,
                R.string.photo_permission_prompt_bullet2
            )
        ),
        R.string.photo_permission_prompt_footnote,
        emptyList()
    )
) {

    companion object {

        @JvmStatic
        fun factory(): PhotoPermissionPrompt {
            return PhotoPermissionPrompt()
        }
    }
}

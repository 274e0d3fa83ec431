package com.zendelix.navigation

import androidx.annotation.StringRes
import com.zendelix.sdk.objects.navigation.Sign

/** Helpers for turn-by-turn navigation texts. */
object NavigationUtils {

    /** Title and text of the notice shown when a navigation ends, and its keep/stop recording buttons. */
    @JvmField @StringRes val ENDED_NAVIGATION_HEAD_RES_ID: Int = R.string.navigation_ended_head
    @JvmField @StringRes val ENDED_NAVIGATION_TEXT_RES_ID: Int = R.string.navigation_ended_text
    @JvmField @StringRes val PROCEED_TEXT_RES_ID: Int = R.string.navigation_ended_proceed_recording
    @JvmField @StringRes val STOP_TEXT_RES_ID: Int = R.string.navigation_ended_stop_recording

    /** The short text for a crossing's sign (e.g. "Turn left"), or 0 when there is none. */
    @JvmStatic
    @StringRes
    fun stringResForSign(sign: Sign?): Int = when (sign?.code) {
        Sign.Code.STRAIGHT -> R.string.nav_sign_straight
        Sign.Code.SLIGHT_LEFT -> R.string.nav_sign_slight_left
        Sign.Code.LEFT -> R.string.nav_sign_left
        Sign.Code.SHARP_LEFT -> R.string.nav_sign_sharp_left
        Sign.Code.SLIGHT_RIGHT -> R.string.nav_sign_slight_right
        Sign.Code.RIGHT -> R.string.nav_sign_right
        Sign.Code.SHARP_RIGHT -> R.string.nav_sign_sharp_right
        Sign.Code.U_TURN -> R.string.nav_sign_u_turn
        Sign.Code.MOUNTAINPASS -> R.string.nav_sign_mountain_pass
        Sign.Code.MOUNTAINPASS_SUMMIT -> R.string.nav_sign_mountain_pass_summit
        null -> 0
    }
}

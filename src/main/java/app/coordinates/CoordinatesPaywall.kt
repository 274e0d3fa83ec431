/*
 * Configures a pro-only paywall dialog for the coordinates feature. It supplies a header image, a
 * heading with four bullet strings, and the COORDINATES analytics impression to BaseDialogConfig.
 */
package app.coordinates

import com.zendelix.navigation.R
import com.zendelix.showcase.Analytics
import app.ui.screens.BaseDialogConfig

class CoordinatesPaywall : BaseDialogConfig(
    BaseDialogConfig.Header(
        BaseDialogConfig.PermissionType.PRO_ONLY,
        de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.coordinates_paywall,
        null,
        BaseDialogConfig.Prompt(
            R.string.coordinates_paywall_header,
            listOf(
                R.string.coordinates_paywall_bullet1,
                R.string.coordinates_paywall_bullet2,
                R.string.coordinates_paywall_bullet3,
                R.string.coordinates_paywall_bullet4
            )
        ),
        null,
        listOf(Analytics.ImpressionType.COORDINATES)
    )
) {

    companion object {

        /**
         * A static factory, so Java callers can use CoordinatesPaywall.create().
         */
        @JvmStatic
        fun create(): CoordinatesPaywall {
            return CoordinatesPaywall()
        }
    }
}

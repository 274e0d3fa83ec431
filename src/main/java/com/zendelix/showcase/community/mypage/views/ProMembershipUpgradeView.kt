/*
 * Shows an upgrade banner for Pro or Pro Plus that stays hidden until bindUser decides the
 * signed-in user can still upgrade. bindUser picks the image, message and button label from the
 * user's membership and also records an analytics event. Both the button and, once bound, the
 * whole view route clicks to handleClick. handleClick records another event and asks the listener
 * to open the Pro landing page. setListener must be called before binding for those events to
 * carry a type, and with a null listener clicks only fall through silently.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.navigation.ActionListener
import app.navigation.ItemBinder
import app.navigation.MainMenuItem
import app.extensions.isProPlusUser
import elevation.ElevationProfileModule
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.MyPageFragment
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import purchase.PurchaseSettings

class ProMembershipUpgradeView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), ItemBinder {

    /**
     * Besides receiving actions, the listener's concrete class picks the analytics impression type
     * in handleClick and bindUser.
     */
    private var listener: ActionListener? = null
    private var proImage: ImageView? = null
    private var advantageView: TextView? = null
    private var upgradeButton: StandardButton? = null

    init {
        initViews(context)
    }

    private fun onUpgradeClicked(view: View) {
        handleClick()
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_my_page_pro_membership_upgrade, this)

        proImage = findViewById(R.id.pro_image)
        advantageView = findViewById(R.id.advantage_view)

        upgradeButton = findViewById(R.id.button_upgrade)
        upgradeButton?.setOnClickListener { onButtonClicked(it) }

        // Hidden from the start so nothing shows before bindUser has checked the purchase settings
        // and membership.
        visibility = GONE

        // isForceDarkAllowed exists from API 29 on; turning it off stops the system from
        // auto-darkening the banner's artwork and colors.
        if (Build.VERSION.SDK_INT >= 29) {
            isForceDarkAllowed = false
        }
    }

    private fun onButtonClicked(view: View) {
        handleClick()
    }

    /**
     * The when compares exact classes, so a subclass of MyPageFragment or ElevationProfileModule,
     * or any other listener, records nothing but is still asked to open the landing page.
     */
    fun handleClick() {
        when (listener?.javaClass) {
            ElevationProfileModule::class.java -> Analytics.trackImpressionShown(Analytics.ImpressionType.MAP_LAYER_BANNER)
            MyPageFragment::class.java -> Analytics.trackImpressionShown(Analytics.ImpressionType.MY_PAGE)
        }
        listener?.onAction(MainMenuItem.OPEN_PRO_LANDING)
    }

    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, user: User?, syncStatus: SyncStatus) {
        // Both conditions must hold: Pro upgrades enabled in PurchaseSettings and the dms__enabled
        // boolean resource false; any other combination hides the banner at the else branch.
        if (PurchaseSettings.isProUpgradesEnabled(context) && !resources.getBoolean(com.zendelix.navigation.R.bool.dms__enabled)) {
            // Set before the Pro Plus check, so a hidden Pro Plus banner keeps this listener too.
            setOnClickListener { onUpgradeClicked(it) }

            // Pro Plus is the top tier, so there is nothing left to offer and the banner hides.
            if (user?.membership?.isProPlusUser() == true) {
                visibility = GONE
                return
            }

            val listenerClass = listener?.javaClass
            // A Pro user is offered Pro Plus; everyone else, including a null user or null
            // membership, gets the plain Pro teaser below.
            if (user?.membership?.isProUser() == true) {
                proImage?.setImageDrawable(context.getDrawable(R.drawable.ic_proplus200))
                advantageView?.setText(com.zendelix.navigation.R.string.pro_plus_advantage_message)
                visibility = VISIBLE
                upgradeButton?.setText(com.zendelix.navigation.R.string.button_label_moreinfo)

                if (listenerClass == ElevationProfileModule::class.java) {
                    Analytics.trackImpressionClicked(Analytics.ImpressionType.MAP_LAYER_BANNER)
                } else if (listenerClass == MyPageFragment::class.java) {
                    Analytics.trackImpressionClicked(Analytics.ImpressionType.MY_PAGE)
                }
            } else {
                proImage?.setImageDrawable(context.getDrawable(R.drawable.ic_pro200))
                advantageView?.setText(com.zendelix.navigation.R.string.teaser_pro_title)
                visibility = VISIBLE
                upgradeButton?.setText(com.zendelix.navigation.R.string.button_label_moreinfo)

                if (listenerClass == ElevationProfileModule::class.java) {
                    Analytics.trackImpressionClicked(Analytics.ImpressionType.MAP_LAYER_BANNER)
                } else if (listenerClass == MyPageFragment::class.java) {
                    Analytics.trackImpressionClicked(Analytics.ImpressionType.MY_PAGE)
                }
            }
        } else {
            visibility = GONE
        }
    }

    /**
     * The banner depends only on the user, so For You answers leave it unchanged.
     */
    override fun bindForYou(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, answer: ForYouAnswer?) {
        // no-op
    }

    override fun setListener(listener: ActionListener?) {
        this.listener = listener
    }

}

/*
 * Row on the my page screen that shows the user's active logon organization, with its title and
 * logo, and opens the user group chooser when tapped. It starts hidden, and bindUser shows it only
 * when the dms__enabled resource flag is on and the user has logon organizations. The active
 * organization id is read from a RepositoryManager string setting and resolved against the user.
 * The row also exposes its image as a shared element for transitions, and setEnabled dims it and
 * makes taps do nothing.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.util.Pair
import androidx.core.view.ViewCompat

import app.navigation.ActionListener
import app.navigation.ItemBinder
import app.navigation.MainMenuItem
import app.extensions.getLogonOrganization

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils

import de.alpstein.alpregio.HistorischesWeserbergland.R

import formatting.TextFormatter

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

import comments.SharedElementTransitions.SharedElementProvider

class MyPageUserGroupView : LinearLayout, ItemBinder, SharedElementProvider {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews(context, attrs)
    }

    /**
     * Property initializers run before the secondary constructor's body, so the "= null" defaults
     * below cannot overwrite the views found here.
     */
    private fun initViews(context: Context, attrs: AttributeSet?) {
        View.inflate(context, R.layout.view_my_page_user_group, this)

        imageUserGroup = findViewById(R.id.image_user_group)
        chooseUserGroupText = findViewById(R.id.text_choose_user_group)
        userGroupText = findViewById(R.id.text_user_group)
        // Hidden by default
        visibility = View.GONE
    }

    private var listener: ActionListener? = null
    private var imageUserGroup: ImageView? = null
    private var chooseUserGroupText: TextView? = null
    private var userGroupText: TextView? = null

    /**
     * Ignores extras. It requires the image view to exist, or the non-null assertion throws, and
     * it returns an empty list when no transition name is set.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val transitionName = ViewCompat.getTransitionName(imageUserGroup!!)
        return if (transitionName != null) {
            CollectionUtils.wrap(Pair<View, String>(imageUserGroup, transitionName))
        } else {
            emptyList()
        }
    }

    override fun bindForYou(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, answer: ForYouAnswer?) {
        // Do nothing.
    }

    override fun setListener(listener: ActionListener?) {
        this.listener = listener
    }

    override fun bindUser(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        user: User?,
        syncStatus: SyncStatus
    ) {
        // Any of the three conditions hides the row and skips all binding, including the click
        // listener.
        if (!resources.getBoolean(R.bool.dms__enabled) || user == null || user.logonOrgs.isNullOrEmpty()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        chooseUserGroupText?.text = resources.getString(R.string.usergroup_change)
        val currentActiveLogonOrganizationId =
            RepositoryManager.instance(context)[RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION]
        val activeLogonOrganization: LogonOrganization? = user.getLogonOrganization(currentActiveLogonOrganizationId)
        // Reset to the generic image first, so that a previous organization's logo does not remain
        // when the new one has no logo or its logo is still loading.
        imageUserGroup?.setImageResource(R.drawable.ic_image_snippet_fg_48dp)
        if (activeLogonOrganization != null) {
            userGroupText?.text = activeLogonOrganization.title
            val logoId = activeLogonOrganization.logoId
            imageUserGroup?.run {
                if (logoId != null) {
                    // The image is requested with alpha and decoded as ARGB_8888, so the logo
                    // keeps its transparency. It loads at low priority and cross-fades over the
                    // generic image.
                    glideRequests.load(OAImage.builder(logoId).alpha(true).smallSquare().build())
                        .priority(Priority.LOW)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(this)
                }
            }
        } else {
            userGroupText?.text = resources.getString(R.string.usergroup_not_defined)
        }
        // Set only on the visible path, and the listener covers the whole row.
        setOnClickListener { onUserGroupClick(it) }
    }

    private fun onUserGroupClick(view: View?) {
        // A disabled row ignores taps even when a listener is set.
        if (isEnabled) {
            listener?.onAction(MainMenuItem.OPEN_USER_GROUPS)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Half opacity marks the disabled state visually.
        alpha = if (enabled) 1.0f else 0.5f
    }
}

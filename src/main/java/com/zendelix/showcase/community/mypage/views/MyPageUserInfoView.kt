/*
 * Shows the signed-in user's email and ID with a sign-out button, which sends SIGN_OUT to the
 * listener given to setListener. The view starts hidden and is shown only when bindUser receives a
 * non-null user; bindForYou does nothing.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.navigation.ActionListener
import app.navigation.ItemBinder
import app.navigation.MainMenuItem

import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User

import de.alpstein.alpregio.HistorischesWeserbergland.R

import formatting.TextFormatter

class MyPageUserInfoView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), ItemBinder {

    private val emailText: TextView?
    private val idText: TextView?
    private val signOutButton: View?

    init {
        View.inflate(context, R.layout.view_my_page_user_info, this)

        emailText = findViewById(R.id.text_email)
        idText = findViewById(R.id.text_id)
        signOutButton = findViewById(R.id.button_sign_out)

        // Hidden by default
        visibility = View.GONE
    }

    private var listener: ActionListener? = null

    override fun bindForYou(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, answer: ForYouAnswer?) {
        // Do nothing.
    }

    override fun setListener(listener: ActionListener?) {
        this.listener = listener
    }

    /**
     * Binds this view to the given [user].
     */
    override fun bindUser(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        user: User?,
        syncStatus: SyncStatus
    ) {
        // A null user hides the whole component and leaves the earlier texts and listener
        // untouched.
        if (user == null) {
            // The whole component should not be visible
            visibility = View.GONE
            return
        }

        // Show the whole component
        visibility = View.VISIBLE

        // A missing contact or email shows as an empty string.
        emailText?.text = user.contact?.email ?: ""
        // Prefers the raw "id" entry when it is a String. If it is absent or another type, the
        // safe cast yields null and user.id is shown instead.
        idText?.text = "ID: " + (user["id"] as? String ?: user.id)

        signOutButton?.setOnClickListener { onSignOutClick(it) }
    }

    private fun onSignOutClick(view: View?) {
        listener?.onAction(MainMenuItem.SIGN_OUT)
    }
}

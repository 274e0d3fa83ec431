/*
 * Shows the name and optional logo of the source a user profile comes from. It hides itself when a
 * block exists in either direction or no named source is present. bindContent checks
 * RepositoryManager's blocking stores first, then reads user.meta.source. It makes the name and
 * logo clickable only when ProfileAction.OPEN_SOURCE is available for the user. Clicks send
 * OPEN_SOURCE to the listener from setActionListener.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.DecodeFormat
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import profileactions.ActionBinder
import profileactions.ActionListener
import profileactions.ProfileAction

class SourceView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ActionBinder,
    View.OnClickListener {

    private var listener: ActionListener? = null

    private lateinit var imageSource: ImageView
    private lateinit var textSource: TextView

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.user_profile_source_view, this)

        imageSource = findViewById(R.id.image_source)
        textSource = findViewById(R.id.text_source)

        if (!isInEditMode) {
            visibility = GONE
        }
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }

    /**
     * Registered on both the text and the logo by bindContent, so either one opens the source.
     */
    override fun onClick(view: View) {
        listener?.onActionSelected(ProfileAction.OPEN_SOURCE)
    }

    override fun bindContent(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, user: User) {
        val isBlocking =
            (user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user))
        val isBlocked =
            (user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user))
        // A block in either direction hides the source, whatever the user's metadata holds.
        if (isBlocking || isBlocked) {
            visibility = GONE
        } else {
            val source = user?.meta?.source
            // A missing source and a source without a name both hide the view; a logo alone is
            // never shown.
            if (source == null || source.name == null) {
                visibility = GONE
            } else {
                visibility = VISIBLE
                textSource.text = source.name

                // Show the source logo if set
                val logoId = source.logo
                if (logoId != null) {
                    imageSource.visibility = VISIBLE
                    // The logo is loaded as an icon with alpha kept, and ARGB_8888 decoding keeps
                    // the transparency that a 16-bit format would drop.
                    glideRequests.load(
                        OAImage.builder(logoId)
                            .alpha(true)
                            .icon()
                            .build()
                    )
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .into(imageSource)
                } else {
                    imageSource.visibility = GONE
                }

                // Listeners are set or cleared on every bind, so a view reused for a user without
                // the action loses the earlier click handling.
                if (ProfileAction.OPEN_SOURCE.isAvailable(context, user)) {
                    textSource.setOnClickListener(this)
                    imageSource.setOnClickListener(this)
                } else {
                    textSource.setOnClickListener(null)
                    imageSource.setOnClickListener(null)
                }
            }
        }
    }
}

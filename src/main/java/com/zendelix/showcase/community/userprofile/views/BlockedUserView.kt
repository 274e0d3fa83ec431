/*
 * Shows a notice on a user profile when a block exists between the current account and the
 * profiled user, and hides itself otherwise. bindContent asks RepositoryManager's socialBlocking
 * and socialBlockers stores about the user and picks one of two texts. onClick forwards
 * OPEN_SOURCE to the listener set through setActionListener.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import strings.StringTemplate
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import de.alpstein.alpregio.HistorischesWeserbergland.R
import formatting.TextFormatter
import profileactions.ActionBinder
import profileactions.ActionListener
import profileactions.ProfileAction

class BlockedUserView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ActionBinder,
    View.OnClickListener {

    private var listener: ActionListener? = null

    private lateinit var iconBlocked: ImageView
    private lateinit var titleBlocked: TextView
    private lateinit var textBlocked: TextView

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.user_profile_blocked_user_view, this)

        iconBlocked = findViewById(R.id.icon_blocked)
        titleBlocked = findViewById(R.id.title_blocked)
        textBlocked = findViewById(R.id.text_blocked)

        // Hidden at runtime until bindContent finds a block, but left visible in the layout editor
        // preview so it can be designed.
        if (!isInEditMode) {
            visibility = GONE
        }
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }

    override fun onClick(view: View) {
        listener?.onActionSelected(ProfileAction.OPEN_SOURCE)
    }

    override fun bindContent(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, user: User) {
        // isBlocking comes from the socialBlocking store and isBlocked from the socialBlockers
        // store; when both are true the isBlocking branch wins.
        val isBlocking = (user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user))
        val isBlocked = (user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user))

        if (isBlocking) {
            visibility = VISIBLE
            titleBlocked.visibility = VISIBLE
            // The template is filled with the user's full name, or with an empty name when
            // getFullName returns null.
            val title =
                (StringTemplate.from(context, com.zendelix.navigation.R.string.user_blocked_text)
                    .fill(user?.getFullName() ?: "")
                    .build())
            titleBlocked.text = title
            textBlocked.setText(com.zendelix.navigation.R.string.user_blocked_explanation)
        } else if (isBlocked) {
            visibility = VISIBLE
            // The view may be rebound after showing the other case, so the title's visibility is
            // set explicitly in both branches.
            titleBlocked.visibility = GONE
            textBlocked.setText(com.zendelix.navigation.R.string.user_they_blocked_us_text)
        } else {
            visibility = GONE
        }
    }
}

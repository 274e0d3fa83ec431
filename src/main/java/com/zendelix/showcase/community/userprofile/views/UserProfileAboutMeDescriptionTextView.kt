/*
 * Shows the user's about-me text on the profile, hiding it when a block exists in either direction
 * or the text is missing.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.content.DescriptionTextView
import formatting.TextFormatter
import profileactions.ContentBinder

class UserProfileAboutMeDescriptionTextView(context: Context?, attrs: AttributeSet?) :
    DescriptionTextView(context, attrs), ContentBinder {

    override fun bindContent(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, user: User) {
        val isBlocking =
            (user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user))
        val isBlocked =
            (user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user))
        // Checked before reading the text, so a blocked profile never shows its about-me text.
        if (isBlocking || isBlocked) {
            visibility = GONE
        } else {
            // A null texts object or a null aboutMe both lead to the hidden branch.
            val text = user?.texts?.aboutMe
            if (text != null) {
                visibility = VISIBLE
                setText(text)
            } else {
                visibility = GONE
            }
        }
    }
}

package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import de.alpstein.alpregio.HistorischesWeserbergland.R

/**
 * The profile header on the profile editor: a tap on the background image or on the profile image
 * goes to the editor's click listener. The background image view carries [TAG_BACKGROUND_IMAGE]
 * as its tag, so the listener can tell both apart.
 */
class UserProfileEditHeaderView(context: Context, attrs: AttributeSet?) : UserProfileHeaderView(context, attrs) {

    fun setListeners(listener: View.OnClickListener) {
        findViewById<View>(R.id.primary_image)?.apply {
            tag = TAG_BACKGROUND_IMAGE
            setOnClickListener(listener)
        }
        imageProfile?.setOnClickListener(listener)
    }

    companion object {
        /** Read by the profile editor's onClick to pick the background image. */
        const val TAG_BACKGROUND_IMAGE = 871
    }
}

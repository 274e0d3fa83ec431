/*
 * Lets a preference category's summary wrap over several lines instead of one.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

internal class MultilinePreferenceCategory(context: Context, attrs: AttributeSet?) : PreferenceCategory(context, attrs) {

    /**
     * The cast throws if the bound layout has no summary TextView.
     */
    public override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(android.R.id.summary) as TextView).setSingleLine(false)
    }
}

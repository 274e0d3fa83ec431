package app.extensions

import formatting.TextFormatter
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R

/**
 * Sets the entry count on the button. If the number is null, "0" is shown.
 *
 * @param entryCount the entries to count
 */
fun SelectionButton.setEntryCountText(entryCount: Int?) {
    val counter = entryCount?.toString() ?: "0"
    // Null counts as zero for the plural label too, so the label matches the counter.
    val editedText = TextFormatter.create(context, R.plurals.entry_quantity, entryCount ?: 0)
        .build()
    setCounterText(counter, editedText)
}

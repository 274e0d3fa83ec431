package app.pelvanix.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AlertDialogFragment
import app.paging.HeaderItemDecoration
import com.bumptech.glide.Priority
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.search.UserSuggestion
import com.zendelix.showcase.framework.BaseFragment

/**
 * Adapter that populates search suggestions
 *
 * @property fragment The UI fragment, necessary for using Glide in here
 */
class UserSuggestionAdapter(private val fragment: BaseFragment) : RecyclerView.Adapter<UserSuggestionAdapter.SuggestionViewHolder>() {

    private var suggestions: MutableList<UserSuggestion>? = null
    private var existingUserIds: List<String>? = null
    private var hintRes: Int? = null

    class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val userName: TextView = itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.user_name)
        val profileImage: ImageView = itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.profile_image)
        val checkBox: CheckBox = itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.check_box)

    }

    /**
     * setSuggestions and clearSuggestions never reset this list. Selections from earlier searches
     * are kept and show as checked again when the same user reappears.
     */
    private val selectedUserIds: MutableList<String> = mutableListOf()
    private val preparedHeaders: MutableMap<Int, String> = HashMap()

    // region RecyclerView.Adapter

    override fun getItemCount(): Int {
        return suggestions?.size ?: 0
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        suggestions?.get(position)?.let { suggestion ->

            //"{first name} {last name}"
            holder.userName.text = "${suggestion.firstName} ${suggestion.lastName}"

            // Resets the image before loading so a recycled row never shows the previous user's
            // picture in the meantime.
            holder.profileImage.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.user_profile_image_default)

            OAGlide.with(fragment)
                .load(
                    OAImage.builder(suggestion.primaryImage)
                        .smallSquare()
                        .build()
                )
                .priority(Priority.LOW)
                .placeholder(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.user_profile_image_default)
                .error(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.user_profile_image_default)
                .circleCrop()
                .into(holder.profileImage)

            // Note: the listener of a recycled view would be triggered when restoring the check state
            // --> set to null before reapplying the check state
            holder.checkBox.setOnCheckedChangeListener(null)
            // Existing users are never added to selectedUserIds, so they always bind unchecked.
            holder.checkBox.isChecked = (selectedUserIds.contains(suggestion.id))

            // Setting the new listener only after isChecked is restored keeps the bind itself from
            // changing the selection.
            holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (!existingUserIds.isNullOrEmpty() && existingUserIds!!.contains(suggestion.id)) {
                    // if this user is present in this already existing list we take it back and set checked state to false + display hint
                    holder.checkBox.isChecked = false

                    // When hintRes is null, the box is reset silently without a dialog.
                    hintRes?.let { hintResId ->

                        AlertDialogFragment.builder()
                            .setMessage(holder.checkBox.context.resources.getString(hintResId))
                            .setPositiveButton(holder.checkBox.context.resources.getString(R.string.ok))
                            .setCancelable(true)
                            .setCancelableOnTouchOutside(true)
                            .build()
                            .show(fragment.childFragmentManager, null)
                    }

                } else {
                    // update the list of selected users according to the checked state
                    if (isChecked) {
                        selectedUserIds.add(suggestion.id)
                    } else {
                        // remove drops only one occurrence of the id.
                        selectedUserIds.remove(suggestion.id)
                    }
                }
            }

            // A click on the row toggles the checkbox, so it goes through the same checked-change
            // logic as a direct tap.
            holder.itemView.setOnClickListener { onSuggestionClicked(holder) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.list_item_user_picker_suggestion, parent, false)

        return SuggestionViewHolder(view)
    }

    // endregion RecyclerView.Adapter

    // region Public methods

    /**
     * Use to set the list of suggested users to be displayed together with their headers
     * @param suggestionList The suggested users
     * @param preparedHeaders The header titles by position
     */
    fun setSuggestions(suggestionList: List<UserSuggestion>, preparedHeaders: Map<Int, String>) {
        // Note: view.refreshDecoration needs to be called from outside
        this.preparedHeaders.clear()
        // Cleared first so that header positions from a previous list do not survive. The entries
        // are copied, so later changes to the caller's map have no effect here.
        this.preparedHeaders.putAll(preparedHeaders)

        // Copied into a mutable list so clearSuggestions can empty it without touching the
        // caller's list.
        suggestions = suggestionList.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Creates a header decoration for the prepared headers
     */
    fun createDecoration(context: Context): HeaderItemDecoration {
        // Uses the headers present at the time of the call, so call it again after every
        // setSuggestions or clearSuggestions.
        return HeaderItemDecoration(context, preparedHeaders)
    }

    /**
     * Clears all suggestions from the list and also the preparedHeaders
     */
    fun clearSuggestions() {
        // When suggestions were never set, the list stays null. Either way the item count becomes
        // 0.
        suggestions?.clear()
        preparedHeaders.clear()
        notifyDataSetChanged()
    }

    /**
     * Use to set a list of userIds that can't be selected (in case of buddy following this are already followed)
     * These are not set by default
     */
    fun setExistingUserIds(userIds: List<String>?) {
        // Kept by reference and read on every tick, so no rebind is needed after setting it.
        existingUserIds = userIds
    }

    /**
     * Use to set the string resource of the hint shown when an already existing user gets selected
     */
    fun setHintRes(@StringRes hintRes: Int?) {
        this.hintRes = hintRes
    }

    /**
     * Use to get the final set of selected userIds
     */
    fun getSelectedUserIds(): List<String> {
        // distinct removes any repeated ids while keeping the order in which users were first
        // selected.
        return selectedUserIds.distinct()
    }

    // endregion Public methods

    // region Private methods

    private fun onSuggestionClicked(holder: SuggestionViewHolder) {
        // its sufficient to toggle the checkbox, as the onCheckedChanged event has been appended already
        holder.checkBox.isChecked = !holder.checkBox.isChecked
    }

    // endregion Private methods
}

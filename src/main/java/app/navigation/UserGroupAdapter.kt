/*
 * Shows a selectable list of user groups in a RecyclerView. Position 0 holds the selected group,
 * and each later position holds one entry of the filtered list, so the selection can appear twice.
 * filter rebuilds the filtered list from the full list by case-insensitive title match. Tapping
 * any row goes through selectUserGroup, which stores the choice, redraws all rows and notifies the
 * listener. createTabs supplies header labels for the selected row and the filtered rows.
 */
package app.navigation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.LogonOrganization
import java.util.Locale
import app.paging.HeaderItemDecoration

class UserGroupAdapter(
        private val glideRequests: GlideRequests,
        private var selectedUserGroup: LogonOrganization,
        private val userGroups: List<LogonOrganization>
) : RecyclerView.Adapter<UserGroupAdapter.UserGroupViewHolder>() {

    private var listener: OnUserGroupSelectedListener? = null

    /**
     * A separate copy of the constructor list; a null search in filter restores it in full.
     */
    private var filteredUserGroups: List<LogonOrganization> = userGroups.toList()

    // ------------------------------------------------------------------
    // interfaces and listeners
    // ------------------------------------------------------------------
    fun setOnUserGroupSelectedListener(listener: OnUserGroupSelectedListener) {
        this.listener = listener
    }


    fun createTabs(context: Context): HeaderItemDecoration {
        // Keys 0 and 1 match this adapter's layout: the selected row, then the first filtered row.
        val tabs = mapOf(
                0 to context.getString(R.string.selected).uppercase(Locale.getDefault()),
                1 to context.getString(R.string.searchResults).uppercase(Locale.getDefault()))
        return HeaderItemDecoration(context, tabs)
    }

    // ------------------------------------------------------------------
    // RecyclerView.Adapter implementation
    // ------------------------------------------------------------------
    override fun getItemCount(): Int {
        // One extra row holds the selected group, so three filtered groups give four rows.
        return filteredUserGroups.size + 1
    }

    fun selectUserGroup(userGroup: LogonOrganization) {
        selectedUserGroup = userGroup
        // Every row's checkmark depends on the selection, so the whole list is redrawn.
        notifyDataSetChanged()
        if (listener != null) {
            listener!!.onUserGroupSelected(userGroup)
        }
    }

    override fun onBindViewHolder(holder: UserGroupViewHolder, position: Int) {
        // Position 0 is the selected group; position 3, for example, shows filteredUserGroups[2].
        val currentUserGroup = if (position == 0) selectedUserGroup else filteredUserGroups[position - 1]
        holder.title.text = currentUserGroup.title
        // Clearing first cancels any pending load for a recycled view, so an older logo cannot
        // land on this row. The placeholder then shows until the new image arrives, or stays when
        // there is no logoId.
        glideRequests.clear(holder.logo)
        holder.logo.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_image_snippet_fg_48dp)

        val logoId = currentUserGroup.logoId
        if (logoId != null) {
            glideRequests.load(OAImage.builder(logoId).alpha(true).smallSquare().build())
                    .priority(Priority.LOW)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.logo)
        }

        // Groups are matched by id rather than by instance, so the selected group's entry in the
        // filtered list is checked too.
        holder.checkmark.visibility = if (selectedUserGroup.id == currentUserGroup.id) View.VISIBLE else View.INVISIBLE
        // The lambda captures this row's group, and each rebind replaces it with the group now
        // shown.
        holder.itemView.setOnClickListener { selectUserGroup(currentUserGroup) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserGroupViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.list_item_usergroup_selection, parent, false)
        return UserGroupViewHolder(itemView)
    }

    // ------------------------------------------------------------------
    // utility methods
    // ------------------------------------------------------------------
    fun filter(searchString: String?) {
        val newFilteredUserGroups: List<LogonOrganization>
        newFilteredUserGroups = if (searchString != null) {
            userGroups.filter {
                val title = it.title
                // Groups without a title never match a non-null search, while an empty search
                // matches every titled group.
                title != null && title.contains(searchString, ignoreCase = true)
            }
        } else {
            userGroups.toList()
        }
        filteredUserGroups = newFilteredUserGroups
        notifyDataSetChanged()
    }

    // ------------------------------------------------------------------
    // ViewHolders
    // ------------------------------------------------------------------
    class UserGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.text_source)
        val logo: ImageView = itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.image_source)
        val checkmark: ImageView = itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.image_checkmark)
    }

    interface OnUserGroupSelectedListener {
        fun onUserGroupSelected(userGroup: LogonOrganization)
    }
}

package app.pelvanix.ui

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.zendelix.navigation.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.pelvanix.Buddy
import com.zendelix.showcase.framework.BaseFragment
import resources.DrawableUtils

/**
 * Adapter that populates the buddy beacon list
 *
 * @property fragment The UI fragment, necessary for using Glide in here
 */
class BuddyAdapter(private val fragment: BaseFragment) : RecyclerView.Adapter<BuddyAdapter.BuddyViewHolder>() {

    /**
     * Null means no follower list has been set, and then only the "add" row is shown. Buddies
     * start at adapter position 1 because position 0 is always the "add" row.
     */
    private var buddies: List<Buddy>? = null
    private var listener: BuddyListener? = null

    /**
     * The selectable background for the image of the "add new follower" item
     */
    private val selectableBackground: Drawable? = run {
        // Resolved once when the adapter is constructed, so the fragment must already be attached
        // here; requireContext throws otherwise. Passing true to resolveAttribute follows
        // references, so resourceId names the drawable itself.
        val typedValue = TypedValue()
        fragment.requireContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        DrawableUtils.getDrawable(fragment.requireContext(), typedValue.resourceId)
    }

    interface BuddyListener {
        fun onAddClicked()
        fun removeFollower(id: String?)
    }

    /**
     * Refers to an item type
     *
     * @param rawValue Integer value for the type (used for comparison)
     */
    private enum class BuddyItemType(val rawValue: Int) {

        /**
         * An "add new follower" item
         */
        ADD_NEW(101),

        /**
         * An existing follower item
         */
        EXISTING(102)
    }

    class BuddyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val image: ImageView = itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.follower_image)
        val removeButtonContainer: FrameLayout = itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.remove_btn_view)
        val removeButton: ImageButton = itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.remove_btn)
        val firstNameView: TextView = itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.follower_first_name)
        val lastNameView: TextView = itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.follower_last_name)

    }

    // region RecyclerView.Adapter

    override fun getItemCount(): Int {
        // There is always one more row than buddies because of the leading "add" row. For example,
        // 3 buddies give 4 rows, and null gives 1 row.
        return if (buddies != null) {
            buddies!!.size + 1
        } else {
            1
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the "add" item, so the first follower sits at position 1.
        return if (position == 0) {
            BuddyItemType.ADD_NEW.rawValue
        } else {
            BuddyItemType.EXISTING.rawValue
        }
    }

    override fun onBindViewHolder(holder: BuddyViewHolder, position: Int) {
        // Switches on the type the holder was created with. RecyclerView recycles holders only
        // within one view type, so views hidden in the ADD_NEW branch never reach EXISTING rows.
        when (holder.itemViewType) {
            BuddyItemType.ADD_NEW.rawValue -> {
                // prepare views for "add follower item":
                // "{add a buddy text}", no last name, "+" image, no remove button
                holder.firstNameView.text = holder.firstNameView.context.getString(R.string.pelvanix_people_add)
                holder.lastNameView.visibility = View.GONE
                holder.image.background = selectableBackground
                holder.image.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_add_people)
                holder.removeButtonContainer.visibility = View.GONE
                holder.itemView.setOnClickListener { dispatchAddClick() }
            }
            BuddyItemType.EXISTING.rawValue -> {
                // prepare views for "existing follower item":
                // follower name and last name, image, "-" button

                val buddy = buddies?.get(position - 1)

                holder.firstNameView.text = buddy?.firstName
                holder.lastNameView.text = buddy?.lastName
                holder.removeButtonContainer.visibility = View.VISIBLE

                val imageId = buddy?.primaryImage?.id

                // The default profile drawable shows while loading and whenever the image load
                // fails.
                OAGlide.with(fragment)
                    .load(
                        OAImage.builder(imageId)
                            .smallSquare()
                            .build()
                    )
                    .priority(Priority.LOW)
                    .placeholder(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.user_profile_image_default)
                    .error(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.user_profile_image_default)
                    .circleCrop()
                    .into(holder.image)

                // Captures the buddy bound at this position. The id passed on is null only when
                // buddy is null.
                holder.removeButton.setOnClickListener { dispatchRemoveClick(buddy) }

            }
            else -> {}
        }
    }

    /**
     * Both view types use the same layout, and binding decides which views are visible.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuddyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.list_item_pelvanix_follower, parent, false)

        return BuddyViewHolder(view)
    }

    // endregion RecyclerView.Adapter

    // region Public methods

    /**
     * Use to set a listener for button events
     */
    fun setListener(listener: BuddyListener?) {
        this.listener = listener
    }

    /**
     * Use to set the list of Followers (buddies)
     */
    fun setBuddies(followers: List<Buddy>?) {
        this.buddies = followers
        // Rebinds every row, including the "add" row, because counts and positions all shift by
        // one.
        notifyDataSetChanged()
    }

    // endregion Public methods

    // region Private methods

    private fun dispatchAddClick() {
        // Does nothing when no listener is set.
        listener?.onAddClicked()
    }

    private fun dispatchRemoveClick(buddy: Buddy?) {
        listener?.removeFollower(buddy?.id)
    }

    // endregion Private methods
}

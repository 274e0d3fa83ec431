/*
 * Shows a horizontal strip of images whose first cell is always an add button, and turns taps into
 * dialogs whose results go to a delegate listener. ImageAdapter owns the list: it keeps a null
 * placeholder at position 0 and diffs each new list against the previous one. The fragment creates
 * the adapter in onCreate, so it outlives the view and can take restored images before any view
 * exists. Tapping the add cell opens ImagePickerFragment, whose results are forwarded unchanged.
 * Tapping an image opens an AlertDialogFragment tagged with that image's id, and onClick maps the
 * chosen row to an ImageAction.
 */
package app.edit2

import editing.ImagePickerFragment
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import app.dialog.AlertDialogFragment
import app.gallery.ImageHelper
import app.snippets.MapIconDecoration
import app.ui.binding.LayoutHolder
import display.DensityUtils
import comments.SharedElementTransitions
import app.snippet.TextViewHelper
import de.alpstein.alpregio.HistorischesWeserbergland.R

class ImagesFragment : BaseFragment(), AlertDialogFragment.ButtonClickListener, ImagePickerFragment.Listener,
    SharedElementTransitions.SharedElementProvider {

    @BaseFragment.Delegate
    var listener: Listener? = null

    /**
     * Assigned in onCreate, so calling setImages before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: ImageAdapter
    private var recyclerView: RecyclerView? = null
    private var emptyHintView: TextView? = null
    /**
     * In the code shown, this value is only saved to and restored from the instance state.
     */
    private var imageUri: Uri? = null

    // region Listener

    interface Listener {
        fun onSeeAllRequested(fragment: ImagesFragment)

        fun onImageAction(fragment: ImagesFragment, imageId: String, action: ImageAction)

        fun onImagesUpdated(fragment: ImagesFragment, images: List<Image>)

        fun onImageFileHandled(fragment: ImagesFragment, uri: Uri, location: Location?)
    }

    // endregion

    // region Image Adapter

    inner class ImageAdapter : RecyclerView.Adapter<ImageViewHolder>() {

        private var glide: GlideRequests = OAGlide.with(this@ImagesFragment)
        /**
         * Index 0 always holds null for the add button, and real images follow it, so the item
         * count is the image count plus one.
         */
        private val images: MutableList<Image?> = mutableListOf(null) // placeholder for the add image button

        override fun getItemCount(): Int = images.size

        /**
         * Returns null both for the add button and for an out-of-range position.
         */
        fun getItem(position: Int): Image? =
            images.getOrNull(position)

        fun getNonNullImages(): List<Image> =
            images.filterNotNull()

        /**
         * viewType is ignored, so the add button and the images share one holder type: a bare 75dp
         * square ImageView with an 8dp start margin, converted to pixels.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            val imageSize = DensityUtils.dpToPx(parent.context, 75f)
            val margin = DensityUtils.dpToPx(parent.context, 8f)

            val imageView = ImageView(parent.context)
            val layoutParams = RecyclerView.LayoutParams(imageSize, imageSize).apply {
                marginStart = margin
            }
            imageView.layoutParams = layoutParams
            return ImageViewHolder(imageView)
        }

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            when (val image = images[position]) {
                null -> {
                    // add image button
                    holder.imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    holder.imageView.setBackgroundResource(R.drawable.background_selectable_item_gray_border)
                    holder.imageView.setImageResource(R.drawable.ic_camera)
                    holder.imageView.setOnClickListener { onAddImageClicked(this@ImagesFragment, it) }
                }
                else -> {
                    // The theme's selectableItemBackground is resolved on the first image bind and
                    // then reused; if the cache is still null, the ?: 0 branch passes resource id
                    // 0.
                    if (foregroundResId == null) {
                        val outValue = TypedValue()
                        holder.imageView.context.theme.resolveAttribute(
                            android.R.attr.selectableItemBackground,
                            outValue,
                            true
                        )
                        foregroundResId = outValue.resourceId
                    }
                    holder.imageView.foreground =
                        ContextCompat.getDrawable(holder.imageView.context, foregroundResId ?: 0)
                    holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    // A transition name built from the image id is what lets getSharedElements
                    // pick this view up for the transform animation.
                    ViewCompat.setTransitionName(
                        holder.imageView,
                        SharedElementTransitions.createTransitionName(null, image.id)
                    )
                    ImageHelper.loadSnippetSmallSquare(glide, image)
                        .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                        .into(holder.imageView)
                    holder.imageView.setOnClickListener { onImageClicked(this@ImagesFragment, image, it) }
                }
            }
        }

        /**
         * Lazy cache filled by onBindViewHolder and shared by every item this adapter binds.
         */
        var foregroundResId: Int? = null

        private fun onImageClicked(fragment: ImagesFragment, image: Image, view: View) {
            // The order of these options must match the indices 0–3 handled in onClick: view, set
            // primary, edit, remove.
            val options: ArrayList<String> = ArrayList()
            options.add(fragment.getString(com.zendelix.navigation.R.string.view))
            options.add(fragment.getString(com.zendelix.navigation.R.string.titleImage))
            options.add(fragment.getString(com.zendelix.navigation.R.string.edit_image))
            options.add(fragment.getString(com.zendelix.navigation.R.string.image_remove))

            val dialog = AlertDialogFragment.builder()
                .setTitle(fragment.getString(com.zendelix.navigation.R.string.image))
                .setNegativeButton(fragment.getString(com.zendelix.navigation.R.string.cancel))
                .setItems(options)
                .setTags(CollectionUtils.wrap(image.id))
                .setCancelableOnTouchOutside(true)
                .setCancelable(true)
                .build()
            // onClick dispatches on this tag, so it must stay equal to the string matched there.
            fragment.showDialogIfAbsent(dialog, "update_image_dialog")
        }

        private fun onAddImageClicked(fragment: ImagesFragment, view: View) {
            val dialog = ImagePickerFragment.newInstance()
            fragment.showDialogIfAbsent(dialog, "add_image_dialog")
        }

        /**
         * The placeholder is put back before the new images. For example, old [null, A, B] and new
         * [null, B] diff to one removal at position 1.
         */
        fun setImagesList(images: List<Image>) {
            val oldList = this.images.toList()

            this.images.clear()
            this.images.add(null)
            this.images.addAll(images)

            // With only the placeholder left, a full refresh replaces the diff.
            if (this.images.size == 1) { // 1 = add button
                notifyDataSetChanged()
            } else {
                val diffResult = DiffUtil.calculateDiff(
                    object : DiffUtil.Callback() {
                        override fun getOldListSize(): Int = oldList.size

                        override fun getNewListSize(): Int = this@ImageAdapter.images.size

                        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                            val oldItem = oldList[oldItemPosition]
                            val newItem = this@ImageAdapter.images[newItemPosition]
                            // Identity is decided by Image equality; the two placeholders compare
                            // equal because both are null.
                            return oldItem == newItem
                        }

                        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                            if (areItemsTheSame(oldItemPosition, newItemPosition)) {
                                val oldItem = oldList[oldItemPosition]
                                val newItem = this@ImageAdapter.images[newItemPosition]
                                // A matching item is redrawn when its relations or its meta
                                // workflow differ, for example when its primary flag changes.
                                return oldItem?.relations == newItem?.relations &&
                                        oldItem?.meta?.workflow == newItem?.meta?.workflow
                            }
                            return false
                        }
                    }
                )
                diffResult.dispatchUpdatesTo(this)
            }

            // This runs after the adapter has changed, so itemCount already reflects the new list.
            updateEmptyHint()
        }
    }

    // endregion

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance always sets arguments, even when the title is null; this check only rejects
        // a fragment created some other way.
        if (arguments == null) {
            throw IllegalArgumentException("Can not be started without images parameter")
        }
        adapter = ImageAdapter()
        // The images are restored into the adapter here, before any view exists, so
        // updateEmptyHint does nothing yet; onCreateView calls it again once the hint view exists.
        if (savedInstanceState != null) {
            setImages(BundleUtils.getImages(savedInstanceState, STATE_IMAGES))
            imageUri = savedInstanceState.getString(STATE_IMAGE_URI)?.let { Uri.parse(it) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = LayoutHolder.inflate(R.layout.fragment_edit_images, inflater, container)

        val textTitle = binding.findView<TextView>(R.id.text_title)
        TextViewHelper.setTextOrHide(textTitle, arguments?.getString(ARG_HEADER_TITLE))

        recyclerView = (binding.findView<RecyclerView>(com.zendelix.skyline.R.id.recycler_view))?.apply {
            layoutManager = LinearLayoutManager(this@ImagesFragment.context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@ImagesFragment.adapter
            addItemDecoration(MapIconDecoration(requireContext()))
        }
        // The adapter kept its data while the view was gone, so the newly created RecyclerView
        // needs a full rebind.
        adapter.notifyDataSetChanged()

        emptyHintView = binding.findView(R.id.text_empty_hint)
        binding.findView<Button>(R.id.button_see_all)?.setOnClickListener {
            onSeeAllClicked(this, it)
        }

        updateEmptyHint()

        return binding.view
    }

    /**
     * The adapter outlives the view, so it is detached here and the view references are cleared,
     * so that the destroyed views are not kept alive.
     */
    override fun onDestroyView() {
        recyclerView?.adapter = null
        recyclerView = null
        emptyHintView = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The placeholder is left out; on restore, setImages puts it back at position 0.
        BundleUtils.put(outState, STATE_IMAGES, adapter.getNonNullImages())
        if (imageUri != null) {
            outState.putString(STATE_IMAGE_URI, imageUri.toString())
        }
    }

    // endregion

    // region Helper

    /**
     * Get pairs of image view and transition name to be used with transform animation
     *
     * @return a list of images and transition names
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val elements: MutableList<Pair<View, String>> = ArrayList()
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager ?: return emptyList()
        // With nothing visible, both ends are -1, findViewByPosition returns null, and the loop
        // adds nothing; only views that carry a transition name are returned.
        for (i in layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition()) {
            val view = layoutManager.findViewByPosition(i)
            if (view != null) {
                val name = ViewCompat.getTransitionName(view)
                if (name != null) {
                    elements.add(Pair.create(view, name))
                }
            }
        }
        return elements
    }

    /**
     * Set the image list
     */
    fun setImages(images: List<Image>) {
        adapter.setImagesList(images)
    }

    /**
     * With only the add cell, itemCount is 1, so the hint is shown; with one image or more, it is
     * hidden.
     */
    private fun updateEmptyHint() {
        emptyHintView?.let {
            it.visibility = if (adapter.itemCount > 1) View.GONE else View.VISIBLE
        }
    }

    private fun onSeeAllClicked(fragment: ImagesFragment, button: View) {
        fragment.listener?.onSeeAllRequested(fragment)
    }

    // endregion

    // region Dialogs

    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        // The dialog is dismissed first, whatever row was chosen; other dialog tags and indices
        // outside 0–3 then do nothing.
        fragment.dismiss()

        when (fragment.tag) {
            "update_image_dialog" -> {
                // The image id comes back from the tags set in onImageClicked; without a tag,
                // nothing is reported.
                fragment.getTags()?.getOrNull(0)?.let { imageId ->
                    when (which) {
                        0 -> {
                            listener?.onImageAction(this, imageId, ImageAction.VIEW)
                        }
                        // Every local image loses IS_PRIMARY before the listener is told, so no
                        // image keeps the old primary flag; the adapter is not refreshed here.
                        1 -> {
                            // clear old primary images
                            adapter.getNonNullImages().forEach {
                                if (it.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                                    it.relations.remove(ImageSnippet.Relation.IS_PRIMARY)
                                }
                            }
                            listener?.onImageAction(this, imageId, ImageAction.SET_PRIMARY)
                        }
                        2 -> {
                            listener?.onImageAction(this, imageId, ImageAction.EDIT)
                        }
                        3 -> {
                            listener?.onImageAction(this, imageId, ImageAction.REMOVE)
                        }
                    }
                }
            }
        }
    }

    /**
     * Picked images are passed on unchanged; the strip changes only when setImages is called.
     */
    override fun onAddedImages(fragment: ImagePickerFragment, images: List<Image>) {
        listener?.onImagesUpdated(this, images)
    }

    /**
     * The picked file and its optional location are forwarded, and true is returned in every case.
     */
    override fun onImageSelected(fragment: ImagePickerFragment, uri: Uri, location: Location?): Boolean {
        listener?.onImageFileHandled(this, uri, location)
        return true
    }

    // endregion

    // region Image View Holder

    class ImageViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    // endregion

    // region Enum

    enum class ImageAction {
        /**
         * onClick maps dialog rows to these values explicitly, so reordering this enum does not
         * change which row means what.
         */
        VIEW,
        SET_PRIMARY,
        EDIT,
        REMOVE
    }

    // endregion

    // region Factory

    companion object Factory {

        private const val ARG_HEADER_TITLE = "header_title"
        private const val STATE_IMAGES = "images"
        private const val STATE_IMAGE_URI = "image_uri"

        /**
         * headerTitle may be null; onCreateView then passes null to setTextOrHide.
         */
        @JvmStatic
        fun newInstance(headerTitle: String?): ImagesFragment {
            val bundle = Bundle().apply {
                putString(ARG_HEADER_TITLE, headerTitle)
            }
            return ImagesFragment().apply { arguments = bundle }
        }
    }

    // endregion
}

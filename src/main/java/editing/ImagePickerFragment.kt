package editing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import app.dialog.BaseDialogFragment
import com.zendelix.sdk.objects.ooi.verbose.Image

/**
 * Lets the user pick images from the device. It shows no window of its own: once added it opens the
 * system picker (several images allowed), hands each picked image to the [Listener] and closes.
 */
class ImagePickerFragment : BaseDialogFragment() {

    interface Listener {
        /** Images that were added as a whole; the picker reports single picks through [onImageSelected]. */
        fun onAddedImages(fragment: ImagePickerFragment, images: List<Image>)

        /** One picked image; [location] is where it was taken, when known. Returns true when taken over. */
        fun onImageSelected(fragment: ImagePickerFragment, uri: Uri, location: Location?): Boolean
    }

    var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The fragment or activity that showed the picker receives the images.
        listener = parentFragment as? Listener ?: context as? Listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showsDialog = false
        // After a configuration change the picker is already open and its result still arrives here.
        if (savedInstanceState == null) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_IMAGES)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK_IMAGES) return

        if (resultCode == Activity.RESULT_OK && data != null) {
            // Several picks come as clip data, a single one as the intent's data.
            val clipData = data.clipData
            val uris = if (clipData != null) {
                (0 until clipData.itemCount).mapNotNull { clipData.getItemAt(it).uri }
            } else {
                listOfNotNull(data.data)
            }
            uris.forEach { listener?.onImageSelected(this, it, null) }
        }
        dismissAllowingStateLoss()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        private const val REQUEST_PICK_IMAGES = 4711

        @JvmStatic
        fun newInstance(): ImagePickerFragment = ImagePickerFragment()
    }
}

/*
 * Callback receiving the id of the media item selected, possibly null.
 */
package dradezo

interface MediaSelectionListener {
    fun onMediaSelected(mediaId: String?)
}

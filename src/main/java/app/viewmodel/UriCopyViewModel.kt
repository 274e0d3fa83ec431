/*
 * Copies the contents of source URIs into destination files through the SDK's block helper and
 * publishes, from its async callback, the list of destination URIs that were written.
 * getCopiedUris builds and starts one task per view model, and clearing the view model stops it.
 */
package app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.api.util.StreamUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class UriCopyViewModel(application: Application) : AndroidViewModel(application) {
    private var copyTask: BroadcastLiveData<List<Uri>>? = null

    public override fun onCleared() {
        super.onCleared()
        copyTask?.stop()
    }

    fun getCopiedUris(uriMap: Map<Uri, Uri>): LiveData<List<Uri>> {
        // Later calls return the first task and ignore the new map.
        if (copyTask != null) {
            return copyTask as BroadcastLiveData<List<Uri>>
        }

        val task: UriCopyTask = UriCopyTask(uriMap, getApplication())
        task.start()
        copyTask = task

        return task
    }

    internal class UriCopyTask(private val uris: Map<Uri, Uri>, application: Application) : BroadcastLiveData<List<Uri>>(application) {

        override fun load() {
            val oax = oax
            oax.util().block { copyFiles(uris, this) }.async { uriList -> postResult(this, uriList) }
        }

        /**
         * Each entry maps a source URI (key) read through StreamUtils to a destination URI (value)
         * whose path names the file written. Entries with no destination path, no source stream or
         * an IOException are left out, so three entries with one unreadable source yield two URIs.
         */
        private fun copyFiles(uris: Map<Uri, Uri>, task: UriCopyTask): List<Uri> {
            val uriList = ArrayList<Uri>()
            for (uri in uris) {
                val path = uri.value.path
                var copiedUri: Uri? = null
                if (path != null) {
                    val file = File(path)
                    val outputStream: FileOutputStream
                    try {
                        // Opening the stream creates or empties the destination file before the
                        // source is checked.
                        outputStream = FileOutputStream(file)
                        var target: Uri? = uri.value
                        outputStream.use {
                            val inputStream = StreamUtils.getStreamFromUri(task.application, uri.key)
                            if (inputStream != null) {
                                inputStream.use { StreamUtils.copyStream(it, outputStream) }
                                outputStream.close()
                            } else {
                                outputStream.close()
                                // Clearing target keeps this destination out of the result when no
                                // source stream was available.
                                target = null
                            }
                        }
                        copiedUri = target
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                if (copiedUri != null) {
                    uriList.add(copiedUri)
                }
            }
            return uriList
        }

        private fun postResult(task: UriCopyTask, result: List<Uri>?) {
            task.value = result
        }
    }

}

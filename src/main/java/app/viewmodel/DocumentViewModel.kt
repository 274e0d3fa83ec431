/*
 * Turns a document into a local PDF file in the app cache and exposes it as LiveData. One loader
 * streams a remote URI. The other asks the repository for a stored document stream and falls back
 * to downloading the document's url when none comes back. In both paths the stream request is
 * chained into a request that writes the stream to cacheDir/documents/Document.pdf. Only the first
 * load call creates a loader; later calls to either method return that loader whatever argument
 * they receive.
 */
package app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.util.StreamUtils
import com.zendelix.sdk.chain
import com.zendelix.sdk.chainOptional
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.utils.extensions.ensureHttpUrl
import java.io.File
import java.io.IOException
import java.io.InputStream
import okhttp3.Request

class DocumentViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Single loader for the view model's lifetime, set by whichever load method is called first.
     */
    private var documentFile: BroadcastLiveData<File>? = null

    override fun onCleared() {
        super.onCleared()
        documentFile?.stop()
    }

    fun loadFromUri(uri: Uri): LiveData<File> {
        // Guarded only by null, so a second call with another URI still returns the first loader.
        if (documentFile == null) {
            documentFile = UriDocumentLoader(uri, this, getApplication())
            documentFile?.start()
        }

        return documentFile!!
    }

    fun loadFromDocument(document: Document): LiveData<File> {
        if (documentFile == null) {
            documentFile = DocumentFileLoader(this, document, getApplication())
            documentFile?.start()
        }

        return documentFile!!
    }

    /**
     * Wraps the file write in an SDK request so it can be chained after a stream request and run
     * through the same async callback.
     */
    private fun createStreamRequest(oa: OAX, stream: InputStream): BaseRequest<File?> {
        return oa.util().block<File?> {
            writeStreamToFile(this@DocumentViewModel, stream)
        }
    }

    private class UriDocumentLoader(
        private val uri: Uri,
        private val viewModel: DocumentViewModel,
        application: Application
    ) : BroadcastLiveData<File>(application) {

        private class StreamFileRequestMapper constructor(private val viewModel: DocumentViewModel, private val loader: UriDocumentLoader)
            : (InputStream?) -> BaseRequest<File?> {
            /**
             * A null stream becomes a result request carrying an IllegalArgumentException instead
             * of a file.
             */
            override fun invoke(stream: InputStream?): BaseRequest<File?> = stream?.let { viewModel.createStreamRequest(loader.oax, it) }
                ?: RequestFactory.createResultRequest(IllegalArgumentException("stream must not be null"))
        }

        override fun load() {
            // The URI string is normalized with ensureHttpUrl before the OkHttp request is built.
            val reqLoadStream = oax.util().inputStream(
                Request.Builder()
                    .url(uri.toString().ensureHttpUrl())
                    .build()
            )

            // chain feeds the stream result into the mapper, so the file write starts only after
            // the stream is obtained.
            val reqFile: BaseRequest<File?> = reqLoadStream.chain(StreamFileRequestMapper(viewModel, this))

            reqFile.async { file ->
                setValue(file)
            }
        }
    }

    private class DocumentFileLoader(private val viewModel: DocumentViewModel, private val document: Document,
                                     application: Application) : BroadcastLiveData<File>(application) {

        private class DocumentStreamMapper constructor(private val document: Document, private val loader: DocumentFileLoader)
            : (InputStream?) -> BaseRequest<InputStream?> {
            override fun invoke(stream: InputStream?): BaseRequest<InputStream?> {
                // Fails only when neither a repository stream nor a url exists.
                if (stream == null && document.url == null) {
                    return RequestFactory.createResultRequest(IllegalArgumentException("Document.url must not be null"))
                }
                // A repository stream is passed on as an immediate result; otherwise the url is
                // downloaded, and the check above ensures it is non-null here.
                return stream?.let { RequestFactory.createResultRequest<InputStream?>(it) } ?: loader.oax.util().inputStream(
                    Request.Builder().url(document.url!!.ensureHttpUrl()).build()
                )
            }
        }

        private class DocumentFileRequestMapper constructor(private val viewModel: DocumentViewModel, private val loader: DocumentFileLoader)
            : (InputStream?) -> BaseRequest<File?> {
            override fun invoke(stream: InputStream?): BaseRequest<File?> = stream?.let { viewModel.createStreamRequest(loader.oax, it) }
                ?: RequestFactory.createResultRequest(IllegalArgumentException("stream must not be null"))
        }

        override fun load() {
            val reqDocumentStream = RepositoryManager.instance(viewModel.getApplication<Application>()).loadDocument(document.id)
            // The mapper receives the repository result, possibly null, and picks between it and
            // the url download.
            val reqStream: BaseRequest<InputStream?> = reqDocumentStream.chainOptional(DocumentStreamMapper(document, this))

            val reqFile: BaseRequest<File?> = reqStream.chain(DocumentFileRequestMapper(viewModel, this))

            reqFile.async { file ->
                setValue(file)
            }
        }
    }

    companion object {

        /**
         * Every document goes to the same fixed path, so each write replaces the previous file; an
         * IOException is logged and yields null.
         */
        private fun writeStreamToFile(viewModel: DocumentViewModel, stream: InputStream): File? {
            var file: File? = null
            try {
                with(File(viewModel.getApplication<Application>().cacheDir, "documents")) {
                    file = File(this, "Document.pdf")
                }

                StreamUtils.writeStreamToFile(stream, file)
            } catch (ex: IOException) {
                ex.printStackTrace()
                file = null
            }

            return file
        }

    }

}

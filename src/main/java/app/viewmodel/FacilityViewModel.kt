/*
 * Adds document handling and in-memory editing for facilities to the generic edit ViewModel.
 * createRepository supplies a FacilityDocumentsLiveData. Each document action runs only when
 * repositoryLiveData is of that type, and it is deferred into an observeForeverOnce callback on
 * it. bindEditAction builds an edited copy from the emitted facility and passes it to
 * setTemporaryValue.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.extensions.observeForeverOnce
import app.livedata.FacilityDocumentsLiveData
import app.livedata.OoiEditLiveData
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility

/** Facility ViewModel with custom actions for Facility objects */
class FacilityViewModel(application: Application) :
    EditOoiViewModel<Facility, Facility.Builder>(application) {

    /** Get a [Document] for the `uri` */
    fun getDocumentByUri(uri: String, block: (Document) -> Unit) {
        (repositoryLiveData as? FacilityDocumentsLiveData)?.let { repo ->
            repo.observeForeverOnce {
                // A null result from createDocument means block is never called.
                repo.createDocument(uri)?.let(block)
            }
        }
    }

    fun addDocument(document: Document) {
        (repositoryLiveData as? FacilityDocumentsLiveData)?.let { repo ->
            repo.observeForeverOnce {
                repo.addDocument(document)
            }
        }
    }

    fun removeDocument(document: Document) {
        (repositoryLiveData as? FacilityDocumentsLiveData)?.let { repo ->
            repo.observeForeverOnce {
                repo.removeDocument(document)
            }
        }
    }

    override fun refresh() {
        repositoryLiveData.load()
    }

    override fun createRepository(
        application: Application, id: String?, fragmentArgs: Bundle?, initialArgs: Bundle?
    ): OoiEditLiveData<Facility> {
        // Only id and initialArgs are passed on to the LiveData.
        return FacilityDocumentsLiveData(application, id, initialArgs)
    }

    override fun bindEditAction(
        block: (Facility.Builder, Facility) -> Unit
    ) {
        repositoryLiveData.observeForeverOnce { facility ->
            if (facility == null) return@observeForeverOnce
            // The block receives both the builder and the unchanged facility, so an edit can read
            // old values while it sets new ones.
            val newFacility = facility.newBuilder().apply { block(this, facility) }.build()
            // The edited copy goes to setTemporaryValue, not to a save call on the repository.
            repositoryLiveData.setTemporaryValue(newFacility)
        }
    }
}

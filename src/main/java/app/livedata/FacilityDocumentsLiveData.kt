/*
 * Holds an editable facility and the documents attached to it during an edit, built on
 * OoiEditLiveData with the facilities and foreign-facilities repositories and a set of broadcast
 * filters. Document edits go through storeDocument and removeDocument, which update a local set
 * and push a rebuilt facility through setTemporaryValue. addDocument resolves a title
 * asynchronously, stores the document, then stores it again with user metadata once a user
 * arrives. Every edit needs a loaded value; without one the methods return false or null and
 * change nothing.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import app.extensions.observeForeverOnce

class FacilityDocumentsLiveData(
    application: Application, ooiId: String?, initialArgs: Bundle?) : OoiEditLiveData<Facility>(application,
    RepositoryManager.instance(application).facilities,
    RepositoryManager.instance(application).foreignFacilities,
    ooiId, initialArgs, filtersFor(ooiId)) {

    /**
     * Tracks documents added during this edit; documents hands out a copy, so callers cannot
     * change this set.
     */
    private val _documents: MutableSet<Document> = mutableSetOf()

    val documents: Set<Document>
        get() = _documents.toSet()

    /**
     * Runs the block on a new builder of the given facility and returns what it builds.
     */
    override fun applyChanges(data: Facility, block: OoiDetailedBuilder<*, *>.() -> Unit): Facility {
        return data.newBuilder()
            .apply(block)
            .build()
    }

    fun addDocument(document: Document): Boolean {
        oax.configuration.logger.d(javaClass.simpleName, "addDocument() called")
        // A true result only means the asynchronous work was started; the document is stored
        // later, inside the callback.
        if (value != null) {
            RepositoryManager.instance(application).documents.applyTitleFromLocalUri(document)
                .async { d ->
                    val document = d ?: document
                    // Stored right away, so the document appears before any user metadata is
                    // known.
                    storeDocument(document)
                    val onMain = { user: User? ->
                        // Attach meta data for the current user once it is known
                        if (user != null) {
                            val meta = buildMeta(document.type, document.meta, user)
                            val d = (document.newBuilder().meta(meta) as Document.Builder).build()

                            // Stored a second time, now with meta; storeDocument replaces the
                            // earlier copy in the set.
                            storeDocument(d)
                        }
                    }

                    UserDataSource.getInstance(application).observeForeverOnce { u ->
                        onMain(u)
                    };
                }
            return true;

        } else {
            oax.configuration.logger.d(javaClass.simpleName, "data is null")
        }

        return false;
    }

    private fun storeDocument(doc: Document): Boolean {
        val facility = value
        if (facility != null) {
            // Remove before add, because adding to a set that already holds an equal element keeps
            // the old instance rather than the newer one.
            _documents.remove(doc)
            _documents.add(doc);
            facility.newBuilder().addDocument(doc, true).let {
                setTemporaryValue(it.build());
            }

            return true;
        }

        return false;
    }

    /**
     * The new document is not attached to the facility; the caller must pass it to addDocument.
     */
    fun createDocument(documentSource: String): Document? {
        val id = value?.id;

        if (id == null) {
            return null;
        }

        return RepositoryManager.instance(application).documents.newItem(Bundle().apply {
            putString("parent_id", id);
            putString("document_uri", documentSource)
        })
    }

    fun removeDocument(document: Document): Boolean {
        val facility = value
        if (facility != null) {
            // Drops the document from both the local set and a rebuilt facility, which becomes the
            // temporary value.
            _documents.remove(document)
            val remove = facility.newBuilder().removeDocument(document)
            setTemporaryValue(remove.build());

            return true;
        }

        return false;
    }

    companion object {
        // Sync resets plus update/delete broadcasts for the facility (or all facilities)
        private fun filtersFor(ooiId: String?): Array<IntentFilter> {
            // With an id, both repositories are watched for that facility; without one, only the
            // wildcard "*" on FACILITIES is used and foreign facilities are not watched.
            if (ooiId != null) {
                return arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, ooiId),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, ooiId),
                )
            } else {
                return arrayOf(
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                    IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
                    Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
                    Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, "*"),
                )
            }
        }
    }
}

package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import androidx.lifecycle.Observer
import app.extensions.observeForeverOnce
import app.extensions.toMetaBuilder
import com.zendelix.navigation.R
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.sync.ForeignContentRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.Utils
import com.zendelix.sdk.chain
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet.Relation.IS_GALLERY
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet.Relation.IS_PRIMARY
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.transformOptional
import com.zendelix.sdk.utils.CollectionUtils
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

/**
 * Base class for [LiveData]s used to edit OOIs.
 */
abstract class OoiEditLiveData<T : OoiDetailed>
constructor(
    application: Application,
    private val repository: Repository<T>,
    private val foreignRepository: ForeignContentRepository<T>?,
    ooiId: String?,
    private val initialArgs: Bundle?,
    intentFilters: Array<out IntentFilter>?
) : CachedLiveData<T>(application, intentFilters) {

    init {
        // The foreign content repository is passed separately and only used as a fallback in [load].
        if (repository is ForeignContentRepository<*>) {
            throw IllegalArgumentException("repository must not be a ForeignContentRepository")
        }
    }

    var ooiId: String? = ooiId
        private set

    /**
     * Indicates if the user's meta data is applied to a new item before it gets created.
     */
    open val isLiveDataEnabled: Boolean = true

    var activeRepository: Repository<T> = repository
        private set

    val activeRepositoryType: Repository.Type
        get() = activeRepository.type

    private var saving: Boolean = false

    /**
     * Whether the edit holds a change of the user, so a `null` value is a pending delete rather
     * than a failed load.
     */
    fun isEditable(): Boolean = isDirty

    val pendingCallbacks: Queue<() -> Unit> = LinkedList()

    /**
     * While the type is [Set], [LinkedHashSet] is used under the hood which retains the order.
     */
    private val images: MutableSet<Image> = LinkedHashSet()

    /**
     * A copy of the current images of this live data.
     *
     * @return a copy of the current images
     */
    fun copyImages(): Set<Image> {
        // A copy, so images added or removed later do not change a save already in progress.
        return images.toSet()
    }

    /**
     * Whether the current state can be saved, i.e. the active repository accepts the
     * create, update or delete request.
     */
    open fun hasPendingChanges(): Boolean =
        when {
            // Saving a new edit?
            ooiId == null && value != null -> {
                // The active repository accepts the change when it returns a request, and refuses
                // it when it returns null.
                activeRepository.create(value) != null
            }

            // Updating a cached edit?
            hasCachedValue() && ooiId != null && value != null -> {
                activeRepository.update(value) != null
            }

            // Removing a cached edit?
            hasCachedValue() && ooiId != null && value == null -> {
                activeRepository.delete(cachedValue) != null
            }

            // Nothing to do (data hasn't been edited yet or something has gone wrong)
            else -> false
        }

    /**
     * Saves the data of the associated [OoiDetailed] edit and requests a sync afterwards.
     *
     * @see .saveWithCallback
     */
    open fun save() {
        saveWithCallback(callback = null)
    }

    /**
     * Saves the data of the associated [OoiDetailed] edit (create, update or delete) and,
     * depending on [triggerSync], requests a sync afterwards.
     *
     * @param triggerSync set to `true` to request an immediate sync after saving,
     * set to `false` to skip the sync request
     * @param ignoreDatabaseUpdateCallback set to `true` to not set the saved data as value
     * after an update
     * @param callback    called once an in-progress save operation has finished
     */
    open fun saveWithCallback(
        triggerSync: Boolean = true,
        ignoreDatabaseUpdateCallback: Boolean = false,
        callback: (() -> Unit)?
    ) {
        // Always prevent a 2nd save operation and just enqueue the callback
        if (saving) {
            callback?.let { pendingCallbacks.add(it) }
            return
        }

        // Read once so every branch below tests the same result instead of building another
        // create, update or delete request per check.
        val oax = hasPendingChanges()
        val data = value

        when {
            // Create a new item
            oax && ooiId == null && data != null -> {
                // Set before the async request so a second call meanwhile only queues its
                // callback. reset() clears it once the sync handler gets a result.
                saving = true
                callback?.let { pendingCallbacks.add(it) }
                if (isLiveDataEnabled) {
                    // Creation waits until the user emits once, so the item is created with the
                    // user's meta applied.
                    UserDataSource.getInstance(application).observeForeverOnce { user ->
                        // Apply the user's meta data before creating the item.
                        val withUserMeta = withUserMeta(data, user)
                        setValue(withUserMeta)
                        activeRepository.create(withUserMeta).attachData(this)
                            .async(createSyncHandler(this, triggerSync, false, false))
                    }
                } else {
                    // Without live data, the item is created as it stands, without waiting for the
                    // user.
                    activeRepository.create(data).attachData(this)
                        .async(createSyncHandler(this, triggerSync, false, false))
                }
            }

            // Update an existing item
            oax && hasCachedValue() && ooiId != null && data != null -> {
                saving = true
                callback?.let { pendingCallbacks.add(it) }
                activeRepository.update(data).attachData(this)
                    .async(createSyncHandler(this, triggerSync, !ignoreDatabaseUpdateCallback, false))
            }

            // Delete an existing item
            oax && hasCachedValue() && ooiId != null && data == null -> {
                saving = true
                callback?.let { pendingCallbacks.add(it) }

                // Map the deleted item to the repository type that needs to be synced
                activeRepository.delete(cachedValue).transformOptional { updatedOoi ->
                    updatedOoi?.let { it to listOf(activeRepository.type) }
                }.async(createSyncHandler(this, triggerSync, isDelete = true))
            }

            // Nothing to save, so the callback runs at once
            else -> callback?.invoke()
        }
    }

    override fun load() {
        val id = ooiId
        if (id == null) {
            if (!hasCachedValue()) {
                // Load a new item
                postValue(repository.newItem(initialArgs))
            } else {
                postValue(value)
            }
        } else {
            repository.load(id)?.async { setValue(it) } ?: run {

                // When the OOI is not available for edit in our own database, we *may* still find
                // an OOI edit in the domain-specific database, which we can use as a fallback
                // (only if DMS is enabled and a fallback repository has been specified).
                if (oax.context.resources.getBoolean(R.bool.dms__enabled) && foreignRepository != null) {
                    // From here on, oax and every save target the foreign repository.
                    // activeRepository is assigned nowhere else, so it never switches back.
                    activeRepository = foreignRepository

                    if (!nonNullValueSeen) {
                        // Check if we're switching repositories with the first load.
                        // If so we treat this as a fresh edit.
                        foreignRepository.prepareEdit(id).async { postValue(it) }
                    } else {
                        // Do the normal thing if we're already past that.
                        foreignRepository.load(id)?.async { postValue(it) } ?: run {
                            postValue(null)
                        }
                    }
                } else {
                    postValue(null)
                }
            }
        }
    }

    /**
     * After this, load() treats the edit as new and a save creates the item.
     */
    fun clearOoi() {
        clearCache()
        ooiId = null
    }

    open fun withUserMeta(data: T, user: User?): T {
        if (user != null) {
            // Data that already has author and source is returned unchanged when DMS is off or
            // permissions are already set. Otherwise the meta is rebuilt, keeping existing fields
            // and filling the missing ones from the user.
            if (data.meta?.author != null && data.meta?.source != null) {
                if (!application.resources.getBoolean(R.bool.dms__enabled)) {
                    return data
                }
                val permissions = data.meta?.permissions
                if (!permissions.isNullOrEmpty()) {
                    return data
                }
            }
            return applyChanges(data) {
                it.meta(buildMeta(data.type, data.meta, user))
            }
        }
        return data
    }

    abstract fun applyChanges(data: T, changes: (OoiDetailedBuilder<*, *>) -> Unit): T

    /**
     * saving is cleared before the callbacks run, so they see no save in progress. Callbacks run
     * in the order they were queued.
     */
    override fun reset() {
        saving = false
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        callbacks.forEach { it() }
        super.reset()
    }

    /**
     * Returns null when there is no value or the value has no id.
     */
    fun newImageFromUri(uri: String): Image? {
        value?.id?.run {
            val repoManager = RepositoryManager.instance(application)
            repoManager.images.newItem(Bundle().apply { putString("image_uri", uri) }).let {
                return it
            }
        }
        return null
    }

    /**
     * Removes an image from the edit.
     *
     * @param image the image to remove
     * @return whether an image has been removed or not
     */
    fun removeImage(image: Image): Boolean {
        val data = value ?: return false

        val updatedOoi = applyChanges(data) {
            it.removeImage(image)
            images.remove(image)
            // We want to unset the primary image if we've removed it
            if (image.hasRelation(IS_PRIMARY) || data.primaryImage == image) {
                it.primaryImage(null)
            }
        }
        setTemporaryValue(updatedOoi)
        return true
    }

    fun addImageInternal(image: Image): Boolean {
        val data = value ?: return false

        val updatedOoi = applyChanges(data) {
            it.addImage(image, true)
            if (image.hasRelation(IS_PRIMARY)) {
                it.primaryImage(image)
            }
        }

        // Remove and add just in case, so that the order gets
        // updated (LinkedHashSet).
        images.remove(image)
        images.add(image)

        setTemporaryValue(updatedOoi)
        return true
    }

    /**
     * The first image of an item without a primary image becomes primary. The image is added at
     * once without user meta, then added again with meta once the user is known.
     */
    fun addImage(image: Image): Boolean {
        val data = value

        oax.configuration.logger.d(javaClass.simpleName, "addImage() called")
        if (data != null) {
            var builder: Image
            // here we have a new image
            // does the poi already have a primary image?
            if (data.primaryImage == null) {
                builder =
                    image.newBuilder().addRelation(IS_PRIMARY).addRelation(IS_GALLERY).build()
            } else {
                builder = image.newBuilder().addRelation(IS_GALLERY).build()
            }

            oax.configuration.logger.d(
                javaClass.simpleName, "Added Relations: " + ImageSnippet.Relation.IS_GALLERY +
                        ", isPrimaryImage: " + (data.primaryImage != null)
            )

            val final = builder
            // add the image
            addImageInternal(final)

            UserDataSource.getInstance(application).observeForeverOnce(
                Observer<User?> {
                    if (it != null) { // When the user is null, the image is kept without meta data
                        addImageInternal(
                            final.newBuilder()
                                .meta(
                                    buildMeta(
                                        image.type,
                                        image.meta,
                                        it
                                    )
                                ).build()
                        )
                    }
                }
            )
            return true
        } else {
            oax.configuration.logger.d(javaClass.simpleName, "data is null")
        }
        return false
    }

    /**
     * Existing author and source win. The author is otherwise built from the user, using the
     * backend id when there is one and user.id when not. The source otherwise falls back to the
     * user's own meta source.
     */
    fun buildMeta(ooiType: OoiType, meta: Meta?, user: User): Meta {
        var imageAuthor = when {
            meta?.author != null -> meta.author
            else -> Author.builder()
                .id(Utils.getBackendId(user) ?: user.id)
                .workflow(Meta.WorkflowState.PUBLISHED)
                .profileImageId(user.primaryImage?.id)
                .name(user.title).build()
        } as Author?
        val source = when {
            meta?.source != null -> meta.source
            else -> user.meta?.source
        }

        // Apply DMS permissions if enabled and missing
        val dmsPermissions = when {
            application.resources.getBoolean(R.bool.dms__enabled) &&
                    (meta?.permissions == null || meta.permissions?.isEmpty() == true) -> {
                // With DMS enabled and no permissions yet, the user's permissions for this ooiType
                // are used. Each raw value has a trailing "Of" removed before lookup, for example
                // "xOf" becomes "x". Values with no matching Permission are dropped. With no entry
                // for the type, the result is null.
                user.permissions
                    ?.content?.find { it.type == ooiType }
                    ?.permissions
                    ?.mapNotNull { Permission.from(it.mRawValue.removeSuffix("Of")) }
                    ?.toSet()
            }

            else -> meta?.permissions
        }

        return meta
            .toMetaBuilder()
            .author(imageAuthor)
            .source(source)
            .permissions(dmsPermissions?.toList())
            .build()
    }

    companion object {

        /**
         * Returns the item paired with the repository types to sync. For example, newly created
         * images give [type, IMAGES], and new documents then append DOCUMENTS.
         */
        fun <T : OoiDetailed> chainImagesAndDocuments(
            request: BaseRequest<T>,
            application: Application,
            type: Repository.Type,
            images: Collection<Image>,
            documents: Collection<Document>
        ): BaseRequest<Pair<T, List<Repository.Type>>> {
            val dataRequest = request.chain { data ->
                val repositoryManager = RepositoryManager.instance(application)
                val imagesRequest = repositoryManager.images.createOrUpdateImages(images)

                // Save the images first
                imagesRequest.transformOptional {
                    // A null result from saving the images counts as nothing new.
                    var hasNew = it ?: false

                    // Also sync the images if some of the item's images are still unsynced.
                    if (!hasNew) {
                        val unsynced =
                            repositoryManager.unsyncedObjectsLiveData.value?.get(
                                Repository.Type.IMAGES
                            )
                        if (unsynced != null) {
                            // Only the item's own images matter. For example, unsynced {a, b} and
                            // item images {b, c} intersect to {b}, so IMAGES is synced.
                            val imageIds = CollectionUtils.asIdSet(data.images)
                            val localImageIds: Set<String>? =
                                unsynced intersect imageIds
                            localImageIds
                                ?.let { if (it.isNotEmpty()) hasNew = true }
                                ?: return@transformOptional data to listOf(type)
                        } else {
                            return@transformOptional data to listOf(type)
                        }
                    }
                    data to if (hasNew) {
                        listOf(type, Repository.Type.IMAGES)
                    } else {
                        listOf(type)
                    }
                }
            }

            // With no documents to save, DOCUMENTS is never added, even if older documents are
            // still unsynced.
            if (documents.isEmpty()) {
                return dataRequest
            }
            return dataRequest.chain { pair ->
                val data = pair.first
                val repositoryManager = RepositoryManager.instance(application)
                val runnablesKeys = pair.second
                // Only a Facility carries document ids. Other types compare against an empty list.
                val currentIds = (data as? Facility)?.documents ?: emptyList()
                val documentsRequest =
                    repositoryManager.documents.createDocuments(documents)

                // Save the documents first
                documentsRequest.transformOptional {
                    var hasNew: Boolean = it ?: false

                    // Also sync the documents if some of the item's documents are still unsynced.
                    if (!hasNew) {
                        val unsynced =
                            repositoryManager.unsyncedObjectsLiveData.value?.get(
                                Repository.Type.DOCUMENTS
                            )
                        if (unsynced != null) {
                            val documentIds = CollectionUtils.asIdSet(currentIds)
                            val localDocumentIds: Set<String>? =
                                unsynced intersect documentIds
                            localDocumentIds
                                ?.let { if (it.isNotEmpty()) hasNew = true }
                                ?: return@transformOptional data to runnablesKeys
                        } else {
                            return@transformOptional data to runnablesKeys
                        }
                    }
                    var nextKeys: List<Repository.Type> = runnablesKeys
                    if (hasNew) {
                        nextKeys = runnablesKeys + Repository.Type.DOCUMENTS
                    }
                    data to nextKeys
                }
            }
        }

        private fun <T : OoiDetailed> createSyncHandler(
            repositoryLiveData: OoiEditLiveData<T>,
            triggerSync: Boolean,
            setLiveDataValue: Boolean = true,
            isDelete: Boolean
        ): (Pair<T, List<Repository.Type>>?) -> Unit {
            val application = repositoryLiveData.application
            // Held weakly so a pending request does not keep this live data alive. If it is gone,
            // the state update is skipped but the sync is still requested.
            val weakLiveData = WeakReference(repositoryLiveData)
            return result@{ dataTypesPair ->
                val data = dataTypesPair?.first ?: run {
                    weakLiveData.get()?.reset()
                    return@result
                }

                weakLiveData.get()?.run {
                    // reset() runs first, so queued callbacks run before ooiId and value reflect
                    // the saved item.
                    reset()
                    if (isDelete) {
                        ooiId = null
                        if (setLiveDataValue) {
                            value = null
                        }
                    } else {
                        // After a create, ooiId holds the new id, so the next save takes the
                        // update branch.
                        ooiId = data.id
                        if (setLiveDataValue) {
                            value = data
                        }
                    }
                }

                if (triggerSync) {
                    val repositoryManager = RepositoryManager.instance(application)
                    repositoryManager.requestSync(dataTypesPair.second)
                }
            }
        }

        /**
         * Chains the saving of the images and documents of [repositoryLiveData] to this request.
         */
        private fun <T : OoiDetailed> BaseRequest<T>.attachData(
            repositoryLiveData: OoiEditLiveData<T>,
        ): BaseRequest<Pair<T, List<Repository.Type>>> {
            // The type comes from activeRepository, so after the fallback in load() the foreign
            // repository's type is synced. Documents are only attached for
            // FacilityDocumentsLiveData.
            return chainImagesAndDocuments(
                this,
                repositoryLiveData.application,
                repositoryLiveData.activeRepository.type,
                repositoryLiveData.copyImages(),
                (repositoryLiveData as? FacilityDocumentsLiveData)?.documents ?: emptyList()
            )
        }
    }
}

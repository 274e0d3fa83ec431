package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.toMetaBuilder
import app.extensions.observeForeverOnce
import app.livedata.OoiEditLiveData
import app.livedata.SingleLiveEvent
import app.snippet.Logger2
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.BasketsRepository.Utils.BasketOp
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.Validatable
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.modules.RecentlyUsedStore
import healthconnect.HealthConnectManager

/**
 * Base view model for editing an ooi.
 *
 * The edited ooi is provided by the [OoiEditLiveData] created in [createRepository],
 * navigation requests are posted to [getNavigationEvents].
 */
abstract class EditOoiViewModel<T : OoiDetailed, V : OoiDetailedBuilder<V, T>> constructor(
    application: Application
) : AndroidViewModel(application) {

    val oax: OAX = OAX(application)

    /**
     * A [SingleLiveEvent] used to signal the observer that the editing should be finished
     * or another screen should be opened.
     */
    private val navigationEvents = SingleLiveEvent<NavigationEvent>()

    /**
     * Can be observed or used to signal background work.
     */
    val busy = MutableLiveData<Boolean>(false)

    /**
     * See [initialize].
     */
    lateinit var repositoryLiveData: OoiEditLiveData<T>

    /**
     * Whether the ooi is contained in the "My Map" basket, and whether it should be contained
     * after saving. The basket is updated in [saveAndNavigate] when both differ.
     */
    private var myMapState = false
    var myMapPendingState = false

    /**
     * A stub, see subclasses for specific implementations.
     */
    abstract fun bindEditAction(binder: (builder: V, original: T) -> Unit)

    /**
     * Applies [block] to a builder of the edited ooi, with the current ooi as argument.
     */
    open fun update(block: V.(T) -> Unit) = bindEditAction { builder, original -> builder.block(original) }

    /**
     * Creates the [LiveData] providing the ooi that should be edited.
     */
    abstract fun createRepository(
        application: Application,
        id: String?,
        fragmentArgs: Bundle?,
        initialArgs: Bundle?
    ): OoiEditLiveData<T>

    enum class NavigationEvent {
        CLOSE_SAVED,
        CLOSE_DELETED,
        CUSTOM_ACTION,
        EDIT_GEOMETRY,
        PREVIEW
    }

    fun getNavigationEvents(): LiveData<NavigationEvent> = navigationEvents

    fun isBusy(): LiveData<Boolean> = busy

    val ooi: LiveData<T> get() = repositoryLiveData

    /**
     * Whether the edited ooi has an id, no cached value and its current value is valid.
     */
    val isValidOoi: Boolean
        get() {
            var ooi: Validatable? = null
            repositoryLiveData.let { repository ->
                if (repository.ooiId != null && !repository.hasCachedValue()) {
                    ooi = repository.value
                }
            }

            return ooi?.isValid ?: false
        }

    /**
     * Deletes the edited ooi and closes the editor.
     */
    fun deleteOoi() {
        if (repositoryLiveData.activeRepositoryType == Repository.Type.BASKETS && BasketsRepository.BasketId.asBasketId(
                repositoryLiveData.ooiId
            ) != null
        ) {
            Logger2.error(
                "EditOoiViewModel",
                "Fatal, invalid code path, system baskets must not be deleted"
            )
            return
        }
        val baskets = RepositoryManager.instance(getApplication()).baskets

        // If the ooi to be deleted is in the "recently viewed" basket
        // it is removed from there as well
        BasketsRepository.BasketId.RECENTLY_VIEWED.localId.let {
            if (baskets.isContainedIn(it, repositoryLiveData.ooiId)) {
                baskets.updateItems(
                    it,
                    BasketOp.REMOVE,
                    repositoryLiveData.ooiId
                ).async(null)
            }
        }

        repositoryLiveData.setTemporaryValue(null)
        if (canDelete)
            repositoryLiveData.saveWithCallback {
                navigationEvents.setValue(NavigationEvent.CLOSE_DELETED)
            }
        else
            navigationEvents.setValue(NavigationEvent.CLOSE_DELETED)
        repositoryLiveData.ooiId?.let { ooiId ->
            HealthConnectManager
                .getInstance(getApplication())
                .delete(ooiId)
        }
    }

    val canDelete:Boolean
        get() = repositoryLiveData.hasPendingChanges()

    val isEditable:Boolean
        get() = repositoryLiveData.isEditable()

    /**
     * Creates and starts the repository for the ooi to be edited. Does nothing if this
     * was done already.
     *
     * @param ooiId        the id of the ooi to be edited or `null` to create a new one
     * @param ooiArguments optional fragment arguments, can be `null`
     */
    fun initialize(ooiId: String?, ooiArguments: Bundle?) {
        if (::repositoryLiveData.isInitialized) {
            // Already initialized
            return
        }

        var initialArgs: Bundle? = null

        ooiArguments?.let {
            initialArgs = it.getBundle("initial_args")
        }

        val repository = createRepository(getApplication(), ooiId, ooiArguments, initialArgs)
        repository.start()
        repositoryLiveData = repository

        // A new ooi is marked to be added to "My Map"
        myMapState = RepositoryManager.instance(getApplication()).baskets.isContainedIn(
            BasketsRepository.BasketId.MY_MAP.localId,
            ooiId
        )
        myMapPendingState = myMapState || ooiId == null
    }

    /**
     * Once the ooi is available, creates the image for the given file URI and
     * provides it to the [imageConsumer].
     *
     * @param fileUri       the file URI of an image
     * @param imageConsumer the consumer for the image
     */
    @JvmOverloads
    fun findImageByUri(fileUri: String, imageConsumer: (Image?) -> Unit) {
        repositoryLiveData.observeForeverOnce { ooi ->
            val image = repositoryLiveData.newImageFromUri(fileUri)
            imageConsumer.invoke(image)
        }
    }

    /**
     * Records the usage of the ooi's type and category if the ooi has unsynced content.
     *
     * @param current the current editor data
     * @return an updated ooi that should be stored, or `null`
     */
    open fun notifyIfUnsynced(current: T): T? {
        val type = current.type
        val recordable = when (type) {
            OoiType.POI, OoiType.BASKET, OoiType.CONDITION, OoiType.FACILITY, OoiType.TASK -> true
            else -> false
        }
        if (recordable
            && RepositoryManager.instance(getApplication()).utils()
                .isUnsyncedContent(current)
        ) {
            var categoryId = ""
            val category = current.category
            if (category != null && category.id != null) {
                categoryId = category.id
            }
            RecentlyUsedStore.recordUsage(getApplication(), current.type, categoryId)
        }

        return null
    }

    /**
     * If the ooi is published but has no first publishing date, all of its images that are
     * not published yet are set to [Meta.WorkflowState.PUBLISHED].
     * Afterwards an ooi returned by [notifyIfUnsynced] is stored.
     */
    fun publishPendingImages() {
        ooi.value?.let { ooi ->
            if (ooi.meta?.workflow == Meta.WorkflowState.PUBLISHED && ooi.meta?.timestamp?.firstPublishedAt == null) {
                for (image in ooi.images) {
                    if (image.meta.workflow != Meta.WorkflowState.PUBLISHED) {
                        val updatedImage = image.newBuilder()
                            .meta(image.meta.toMetaBuilder()
                                .workflow(Meta.WorkflowState.PUBLISHED)
                                .build())
                            .build()
                        updateImage(updatedImage)
                    }
                }
            }
        }
        val updatedOoi: T? = repositoryLiveData.value?.let { ooi ->
            return@let this.notifyIfUnsynced(ooi)
        }

        updatedOoi?.let { ooi ->
            repositoryLiveData.setTemporaryValue(ooi)
        }
    }

    open fun refresh() {
        repositoryLiveData.load()
    }

    fun removeImageAsync(image: Image) {
        repositoryLiveData.observeForeverOnce { ooi ->
            repositoryLiveData.removeImage(image)
        }
    }

    /**
     * Publishes all pending changes and finishes the edit.
     *
     * @param navigationEvent  the event that is posted once saving is done
     * @param forceSyncRequest true to force a sync, false to never sync, or default `null` which means:
     * sync only for [NavigationEvent.CLOSE_SAVED]
     */
    fun saveAndNavigate(
        navigationEvent: NavigationEvent,
        forceSyncRequest: Boolean? = null
    ) {
        publishPendingImages()

        val saveSyncRequested = forceSyncRequest ?: (navigationEvent == NavigationEvent.CLOSE_SAVED)

        if (canDelete) repositoryLiveData.saveWithCallback(saveSyncRequested) {
            navigationEvents.setValue(navigationEvent)
        } else {
            if (saveSyncRequested) {
                RepositoryManager.instance(getApplication())
                    .requestSync(repositoryLiveData.activeRepositoryType)
            }
            navigationEvents.setValue(navigationEvent)
        }

        // Apply a changed "add to My Map" state to the basket
        if (myMapState != myMapPendingState) {
            val ooi = ooi.value
            if (ooi != null && SUPPORTED_TYPES.contains(ooi.type)) {
                val added = myMapPendingState
                RepositoryManager.instance(getApplication())
                    .baskets.updateItems(
                        BasketsRepository.BasketId.MY_MAP.localId,
                        if (added) BasketOp.ADD else BasketOp.REMOVE,
                        ooi.id
                    )
                    .async { basket ->
                        if (added) {
                            RepositoryManager.instance(getApplication()).myMap.addOoi(ooi)
                                .async { success -> myMapState = true }
                        } else {
                            RepositoryManager.instance(getApplication()).myMap.removeOoi(ooi)
                                .async { success -> myMapState = false }
                        }

                        // Request the sync for the edited repository and "My Map"
                        RepositoryManager.instance(getApplication())
                            .requestSync(repositoryLiveData.activeRepositoryType,
                                Repository.Type.MY_MAP)
                    }
            }
        }
    }

    fun storeImage(image: Image) {
        repositoryLiveData.observeForeverOnce { ooi ->
            repositoryLiveData.addImageInternal(image)
        }
    }

    override fun onCleared() {
        super.onCleared()

        repositoryLiveData.stop()
        oax.cancel()
    }

    fun updateImage(image: Image) {
        repositoryLiveData.observeForeverOnce { ooi ->
            repositoryLiveData.addImageInternal(image)
        }
    }

    fun clearNavigation() {
        navigationEvents.value = null
    }

    companion object {
        /**
         * The [OoiType]s that can be added to the "My Map" basket.
         */
        val SUPPORTED_TYPES: Set<OoiType> = setOf(OoiType.POI, OoiType.TOUR)
    }
}

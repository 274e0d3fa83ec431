/*
 * Keeps one cached LiveData of view state that joins the current user with the list of basket
 * snippets, and bookmarks items into a new or existing basket. loadBaskets builds a
 * CompositeLiveData fed by a user source and a snippet loader, and stores it in state.
 * saveToBasket needs that state: it sets BOOKMARKING, and the asynchronous repository callback
 * then replaces that with BOOKMARKED or ERROR. reloadBaskets detaches the old composite and builds
 * a new one. User and snippets are copied into each new state so later emissions keep them.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.livedata.UserDataSource
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.User

class BasketBookmarkViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * LOADING_BASKETS and LOADED_BASKETS come from loadBaskets, BOOKMARKING and BOOKMARKED from
     * saveToBasket, and ERROR from either a null snippet list or a null basket result.
     */
    enum class BasketStatus {
        ERROR, LOADING_BASKETS, LOADED_BASKETS, BOOKMARKING, BOOKMARKED
    }

    class BasketData(
        val user: User?,
        val basketSnippets: List<BasketSnippet>? = null,
        val basket: Basket? = null
    )

    /**
     * The pipeline cached by loadBaskets; saveToBasket writes progress into it, so it must be set
     * before any bookmarking.
     */
    private var state: CompositeLiveData<ViewState<BasketStatus, BasketData>>? = null

    private fun onBasketUpdated(
        state: CompositeLiveData<ViewState<BasketStatus, BasketData>>,
        basket: Basket?
    ) {
        // User and snippets are read from the current value so that both outcomes keep them; a
        // null basket from the repository becomes ERROR while still carrying both.
        val user = state.value?.data?.user
        val snippets = state.value?.data?.basketSnippets
        state.value = if (basket != null) {
            ViewState.create(BasketStatus.BOOKMARKED, BasketData(user, snippets, basket))
        } else {
            ViewState.create(BasketStatus.ERROR, BasketData(user, snippets))
        }
    }

    /**
     * Creating and updating share one outcome handler, so a created basket also ends in
     * BOOKMARKED.
     */
    private fun onBasketCreated(
        state: CompositeLiveData<ViewState<BasketStatus, BasketData>>,
        basket: Basket?
    ) = onBasketUpdated(state, basket)

    fun saveToBasket(basketId: String?, basketTitle: String?, ooiIds: Collection<String>) {
        // Throws IllegalStateException if loadBaskets was never called, because there is no
        // pipeline to report progress into.
        val liveData = checkNotNull(state) { "ViewModelState was not initialized" }
        liveData.value = ViewState.create(
            BasketStatus.BOOKMARKING,
            BasketData(liveData.value?.data?.user, liveData.value?.data?.basketSnippets)
        )

        val repo = RepositoryManager.instance(getApplication()).baskets
        // A null id means a new basket titled basketTitle is built locally, filled with the items,
        // and then created in the repository.
        if (basketId == null) {
            val bundle = Bundle()
            bundle.putString("title", basketTitle)
            // One item uses TOGGLE and any other count uses ADD, including zero. For example, a
            // size of 1 gives TOGGLE and a size of 3 gives ADD.
            val basketOp = if (ooiIds.size == 1) {
                BasketsRepository.Utils.BasketOp.TOGGLE
            } else {
                BasketsRepository.Utils.BasketOp.ADD
            }
            repo.create(
                BasketsRepository.Utils.updateItems(
                    getApplication(),
                    repo.newItem(bundle),
                    basketOp,
                    *ooiIds.toTypedArray()
                )
            ).async { basket ->
                onBasketCreated(liveData, basket)
            }
        } else {
            val basketOp = if (ooiIds.size == 1) {
                BasketsRepository.Utils.BasketOp.TOGGLE
            } else {
                BasketsRepository.Utils.BasketOp.ADD
            }
            repo
                .updateItems(basketId, basketOp, *ooiIds.toTypedArray())
                .async { basket ->
                    onBasketUpdated(liveData, basket)
                }
        }
    }

    fun loadBaskets(): LiveData<ViewState<BasketStatus, BasketData>> {
        // Repeated calls return the same pipeline, so all observers share one load until
        // reloadBaskets clears it.
        state?.let { return it }

        // Snippet loader that leaves out the recently-viewed basket; its value starts as null and
        // is set when the asynchronous result arrives.
        val basketsLiveData = object : BroadcastLiveData<List<BasketSnippet>>(getApplication(), null) {
            override fun load() {
                RepositoryManager.instance(this@BasketBookmarkViewModel.getApplication())
                    .baskets
                    .loadBasketSnippets(
                        BasketsRepositoryQuery.builder()
                            .excludeIds(BasketsRepository.BasketId.RECENTLY_VIEWED.localId)
                            .build()
                    )
                    .async { basketSnippets ->
                        value = basketSnippets
                    }
            }
        }
        val liveData = CompositeLiveData<ViewState<BasketStatus, BasketData>>(getApplication())
        // The first state has no data; the user and snippet sources then fill BasketData in
        // whatever order they emit.
        liveData.value = ViewState.create(BasketStatus.LOADING_BASKETS)
        liveData.addSource(UserDataSource.FACTORY.getInstance(liveData.application)) { user ->
            val viewState: BasketStatus =
                liveData.value?.state ?: BasketStatus.LOADING_BASKETS
            liveData.value = ViewState.create(
                viewState,
                BasketData(user, liveData.value?.data?.basketSnippets)
            )
        }
        liveData.addSource(basketsLiveData) { basketSnippets ->
            liveData.value = if (basketSnippets == null) {
                // A null snippet list becomes ERROR with no data, which also drops any user that
                // was already stored.
                ViewState.create(BasketStatus.ERROR)
            } else {
                ViewState.create(
                    BasketStatus.LOADED_BASKETS,
                    BasketData(liveData.value?.data?.user, basketSnippets)
                )
            }
        }
        liveData.start()
        // Cached after starting, so saveToBasket and later loadBaskets calls use this instance.
        state = liveData
        return liveData
    }

    fun reloadBaskets(): LiveData<ViewState<BasketStatus, BasketData>> {
        // The previous pipeline, which its observers may still hold, is detached from its sources
        // so it forwards no more values. Clearing the cache makes loadBaskets build and start a
        // new pipeline.
        state?.clear()
        state = null
        return loadBaskets()
    }
}

/*
 * Shows the "my collections" card. Its buttons are rebuilt from scratch on every bindUser call
 * with a user and on every bindForYou call. The card keeps the latest ForYouAnswer so that a
 * rebuild knows whether to add the For-you button. Count badges are fetched only after the
 * repository reports a completed sync: the my-map count comes through a callback, and the
 * collections count comes from a coroutine on oa that combines two repository counts.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.extensions.setEntryCountText
import app.navigation.ActionListener
import app.navigation.ItemBinder
import app.navigation.MainMenuItem
import app.ui.header.HeaderButtonsLayout
import com.zendelix.navigation.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics
import formatting.TextFormatter
import display.DensityUtils
import kotlinx.coroutines.launch

/**
 * A block of buttons and a label.
 */
class MyBookmarksAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) : HeaderButtonsLayout(context, attrs), ItemBinder {

    private var listener: ActionListener? = null

    /**
     * Set by bindForYou and read by refreshButtons; a non-null value adds the For-you button on
     * the next rebuild.
     */
    private var forYouAnswer: ForYouAnswer? = null

    init {
        visibility = View.GONE

        header.text = context.getString(R.string.community_myCollections)
    }

    override fun bindForYou(oa: OAX, glideRequests: GlideRequests, formatter: TextFormatter, forYouAnswer: ForYouAnswer?) {
        // Stored before the rebuild so that refreshButtons sees the new answer.
        this.forYouAnswer = forYouAnswer

        // refresh buttons
        refreshButtons(oa)
    }

    override fun setListener(listener: ActionListener?) {
        this.listener = listener
    }

    override fun bindUser(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: TextFormatter,
        user: User?,
        syncStatus: SyncStatus
    ) {
        val currentUser = user
        if (currentUser == null) {
            // A null user hides the card; its buttons stay until the next rebuild.
            visibility = View.GONE
            return
        } else {
            refreshButtons(oa)
        }
    }

    /**
     * Makes the card visible, then adds the buttons in a fixed order: my map, collections, the
     * optional For-you button, then the divider.
     */
    private fun refreshButtons(oa: OAX) {
        visibility = View.VISIBLE

        // Clearing first keeps repeated binds from stacking duplicate buttons.
        if (additionalButtonsView.childCount > 0) {
            // if we already have the buttons, remove all and add them again
            additionalButtonsView.removeAllViews()
        }

        with(RepositoryManager.instance(context)) {
            // Reads the LiveData's current value once rather than observing it; a null status
            // counts as never synced.
            val syncStatus = syncManager.syncStatusLiveData.value
            val neverBeenSynced = syncStatus?.lastCompleteSyncTimestamp == null

            // My map
            additionalButtonsView.addButton(
                textResourceId = R.string.myMap,
                iconResourceId = R.drawable.ic_my_map_24dp
            ).let { selectionButton ->
                selectionButton.setOnClickListener { onMyMapClicked(it) }

                // Without a completed sync the buttons get no count text.
                if (!neverBeenSynced) {
                    myMap.countRequest.async {
                        selectionButton.setEntryCountText(it)
                    }
                }
            }

            // Collections
            additionalButtonsView.addButton(
                textResourceId = R.string.collections,
                iconResourceId = R.drawable.ic_list_alt_24dp
            ).let { selectionButton ->
                selectionButton.setOnClickListener { onCollectionsClicked(it) }

                if (!neverBeenSynced) {
                    oa.launch {
                        // The two counts are awaited one after the other, and a null result counts
                        // as zero.
                        val basketsCount = baskets.countRequest.async() ?: 0
                        val starredBasketsCount = starredBaskets.countRequest.async() ?: 0

                        // For example, 3 baskets and 1 starred basket give 2; 1 and 0 give -1,
                        // which is shown as 0.
                        selectionButton.setEntryCountText(
                            // two entries are left out of the total, which never drops below zero
                            (basketsCount + starredBasketsCount - 2).coerceAtLeast(0)
                        )
                    }
                }
            }

            // Reads the stored field, so the button follows whichever answer bindForYou stored
            // last, even one stored before a user was bound.
            if (forYouAnswer != null) {
                // For you
                additionalButtonsView.addButton(
                    textResourceId = R.string.community_foryou,
                    iconResourceId = R.drawable.ic_for_you_24dp
                ).setOnClickListener { onForYouClicked(it) }
            }

            // Spacer
            additionalButtonsView.addDivider(
                dividerColorResourceId = R.color.oa_gray_divider,
                backgroundColorResourceId = R.color.oa_white,
                padding = DensityUtils.dpToPx(context, 16f)
            )
        }
    }

    private fun onMyMapClicked(view: View?) {
        Analytics.trackEvent("my_map")
        listener?.onAction(MainMenuItem.OPEN_BASKET_MY_MAP)
    }

    private fun onForYouClicked(view: View?) {
        Analytics.trackEvent("forYou")
        listener?.onAction(MainMenuItem.OPEN_FOR_YOU)
    }

    private fun onCollectionsClicked(view: View?) {
        Analytics.trackEvent("collections")
        listener?.onAction(MainMenuItem.OPEN_BASKETS)
    }

}

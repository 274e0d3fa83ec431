package app.quadelia

import android.content.Context
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.gallery.ImageSliderFragment
import app.snippets.SnippetGalleryFragment
import app.snippets.SnippetListFragment
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.sdk.objects.project.PageWidgetDatalistItem
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.sdk.objects.project.PageWidgetGalleryItem
import com.zendelix.sdk.objects.project.PageWidgetImageItem
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.sdk.objects.project.PageWidgetItemAction
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.objects.project.PageWidgetTextItem
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.AdBannerFragment
import com.zendelix.showcase.framework.AdMobBanners
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DisplayOptions
import com.zendelix.showcase.framework.DividerFragment
import pagewidget.ButtonWidgetFragment
import pagewidget.DividerWidgetFragment
import pagewidget.StaticMapWidgetFragment
import pagewidget.TeaserWidgetFragment

object PageWidgetFragments {

    /**
     * Adds fragments for the given items to [linearLayoutId], skipping items whose fragment
     * already exists. Note that this will not refresh fragments.
     *
     * @param context is the Context to use
     * @param items are all PageWidgetItems to recreate fragments for
     * @param fragmentManager is the FragmentManager to use
     * @param linearLayoutId is the layout to which the fragments will be added
     * @param fragmentTagPrefix defines the unique prefix for fragment tags (pass null for simple
     * running numbers as tags)
     * @return the FragmentTransaction that should be committed.
     */
    @JvmStatic
    fun createFragments(
        context: Context,
        items: List<PageWidgetItem>,
        fragmentManager: FragmentManager,
        linearLayoutId: Int,
        fragmentTagPrefix: String?
    ): FragmentTransaction {
        // No page type, no transaction to reuse, and the ad default from the boolean resource.
        return addFragments(
            context,
            items,
            null,
            fragmentManager,
            null,
            linearLayoutId,
            fragmentTagPrefix
        )
    }

    /**
     * Add fragments for the given items to [linearLayout].
     *
     * @param context is the Context to use
     * @param items are all PageWidgetItems to add fragments for
     * @param projectPageType the ProjectPage.Type, can be used for specific actions in some fragments
     * @param fragmentManager is the FragmentManager to use
     * @param reuseTransaction (optional) a previous [FragmentTransaction] to reuse
     * @param linearLayout is the layout to which the fragments will be added
     * @param fragmentTagPrefix defines the unique prefix for fragment tags (pass null for simple
     * running numbers as tags)
     * @return the FragmentTransaction that should be committed.
     */
    @JvmStatic
    fun createFragmentsInLayout(
        context: Context,
        items: List<PageWidgetItem>,
        projectPageType: ProjectPage.Type,
        fragmentManager: FragmentManager,
        reuseTransaction: FragmentTransaction?,
        linearLayout: LinearLayout,
        fragmentTagPrefix: String,
        enableAds: Boolean = context.resources.getBoolean(R.bool.firebase__admob__enabled)
    ): FragmentTransaction {
        // Ads default to the boolean resource and can be overridden per call.
        return addFragments(
            context,
            items,
            projectPageType,
            fragmentManager,
            reuseTransaction,
            linearLayout.id,
            fragmentTagPrefix,
            enableAds
        )
    }

    /**
     * Visitor that stores one fragment per applied item; createFragment uses a fresh instance per
     * item.
     */
    private class PageWidgetItemHandler(private val pageType: ProjectPage.Type?) : PageWidgetItemAction {

        /**
         * Stays null until an item is applied to this handler.
         */
        var fragment: BaseFragment? = null

        /**
         * The single image is wrapped so the slider receives a list.
         */
        override fun handle(imageItem: PageWidgetImageItem) {
            fragment = ImageSliderFragment.newInstanceWithOptions(
                true,
                imageItem.title,
                imageItem.htmlText,
                CollectionUtils.wrap(imageItem.image),
                5,
                imageItem.isCollapsible
            )
        }

        override fun handle(textItem: PageWidgetTextItem) {
            // Text items reuse the slider fragment with no images.
            fragment = ImageSliderFragment.newInstanceCollapsible(
                true,
                textItem.title,
                textItem.htmlText,
                null,
                textItem.isCollapsible
            )
        }

        override fun handle(datalistItem: PageWidgetDatalistItem) {

            // ListType
            var itemLayout = 5
            var showSnippetCopyrights = false
            var carouselItemSnappingEnabled = false
            var selectionPolicy = 0
            var showHeaderButton = true
            var useLargeHeaderPadding = false
            // Any list without exactly one id, including an empty one, takes its layout from the
            // appearance. Appearances not listed keep the defaults above.
            if (datalistItem.dataIds.size != 1) {
                when (datalistItem.appearance) {
                    PageWidgetDatalistItem.Appearance.LIST_SNIPPET -> {
                        itemLayout = 10
                        selectionPolicy = 1
                        showSnippetCopyrights = true

                        if (pageType == ProjectPage.Type.CHALLENGES_PAGE) {
                            itemLayout = 1
                            showSnippetCopyrights = false
                            showHeaderButton = false
                        }
                    }
                    PageWidgetDatalistItem.Appearance.TILE_SLIDER, PageWidgetDatalistItem.Appearance.TILE_SNIPPET -> {
                        itemLayout = 3
                    }
                    PageWidgetDatalistItem.Appearance.IMAGE_SNIPPET, PageWidgetDatalistItem.Appearance.SINGLE_SLIDER -> {
                        itemLayout = 7
                        carouselItemSnappingEnabled = true
                        showHeaderButton = false
                    }
                    PageWidgetDatalistItem.Appearance.FLAT_SNIPPET -> {
                        itemLayout = 8
                        carouselItemSnappingEnabled = true
                        showHeaderButton = false
                    }
                    PageWidgetDatalistItem.Appearance.SNIPPET_SLIDER_LARGE -> itemLayout = 6
                    else -> {}
                }
            } else {
                // A single id always uses this layout with large header padding and no header
                // button, whatever the appearance.
                itemLayout = 9
                carouselItemSnappingEnabled = false
                useLargeHeaderPadding = true
                showHeaderButton = false
            }

            // Menus: challenges pages show no menu at all
            val menuResIds =
                if (pageType == ProjectPage.Type.CHALLENGES_PAGE) intArrayOf()
                else intArrayOf(de.alpstein.alpregio.HistorischesWeserbergland.R.menu.bookmark_menu)

            // The bookmark menu is set only when not on a challenges page.
            fragment = SnippetGalleryFragment.createBuilder()
                .setTitle(datalistItem.title)
                .setSubtitle(datalistItem.htmlText)
                .setShowHeaderButton(showHeaderButton)
                .setUseLargeHeaderPadding(useLargeHeaderPadding)
                .setOptions(
                    SnippetListFragment.newBuilder()
                        .setMode(itemLayout)
                        .setShowSnippetCopyrights(showSnippetCopyrights)
                        .setCarouselItemSnapping(carouselItemSnappingEnabled)
                        .setShowHeader(false)
                        .setActionMenus(*menuResIds)
                        .setDataSourceIds(CollectionUtils.asIdList(datalistItem.dataIds))
                        .setSelectionPolicy(selectionPolicy)
                )
                .build()
        }

        override fun handle(pageWidgetTeaserItem: PageWidgetTeaserItem) {
            fragment = TeaserWidgetFragment.create(pageWidgetTeaserItem)
        }

        override fun handle(pageWidgetMapItem: PageWidgetMapItem) {
            fragment = StaticMapWidgetFragment.create(pageWidgetMapItem)
        }

        override fun handle(pageWidgetDividerItem: PageWidgetDividerItem) {
            fragment = DividerWidgetFragment.create(pageWidgetDividerItem)
        }

        override fun handle(pageWidgetButtonItem: PageWidgetButtonItem) {
            fragment = ButtonWidgetFragment.create(pageWidgetButtonItem)
        }

        override fun handle(pageWidgetGalleryItem: PageWidgetGalleryItem) {
            val appearance = pageWidgetGalleryItem.appearance
            var layoutType: Int
            val enableCarouselSnapping: Boolean
            // Each branch must assign both values, so this when has to cover every Appearance plus
            // null. A new enum constant needs a branch here.
            when (appearance) {
                PageWidgetGalleryItem.Appearance.GALLERY_SLIDER_MEDIUM -> {
                    layoutType = 6
                    enableCarouselSnapping = true
                }
                PageWidgetGalleryItem.Appearance.GALLERY_SQUARE_GRID -> {
                    layoutType = 3
                    enableCarouselSnapping = false
                }
                // A missing appearance is treated like DEFAULT.
                null,
                PageWidgetGalleryItem.Appearance.DEFAULT,
                PageWidgetGalleryItem.Appearance.GALLERY_SINGLE_SLIDER,
                PageWidgetGalleryItem.Appearance.GALLERY_TEASER_LARGE -> {
                    layoutType = 7
                    enableCarouselSnapping = true
                }
            }

            fragment = SnippetGalleryFragment.createBuilder()
                .setTitle(pageWidgetGalleryItem.title)
                .setShowHeaderButton(false)
                .setOptions(
                    SnippetListFragment.newBuilder()
                        .setMode(layoutType)
                        .setCarouselItemSnapping(enableCarouselSnapping)
                        .setShowHeader(false)
                        .setDataSourceIds(CollectionUtils.asIdList(pageWidgetGalleryItem.dataIds))
                        .setShowSnippetTitles(false)
                        .setEnableFooterAction(false)
                        .setSelectionPolicy(0)
                )
                .build()
        }
    }

    /**
     * Create a Fragment for one specific item.
     *
     * @param item is the PageWidgetItem to create a fragment for
     * @param projectPageType the ProjectPage.Type, this parameter can be null
     * @return the created Fragment
     */
    fun createFragment(item: PageWidgetItem, projectPageType: ProjectPage.Type?): BaseFragment? {
        val itemHandler = PageWidgetItemHandler(projectPageType)
        // Dispatches to the handle overload matching the item's concrete type.
        item.apply(itemHandler)
        return itemHandler.fragment
    }

    /**
     * Add fragments for given items to [linearLayoutId] or only for (new)fragments which do not
     * exist yet.
     *
     * @param context is the Context to use
     * @param items are all PageWidgetItems to add fragments for
     * @param projectPageType the ProjectPage.Type, can be used for specific actions in some fragments
     * @param fragmentManager is the FragmentManager to use
     * @param reuseTransaction (optional) a previous [FragmentTransaction] to reuse
     * @param linearLayoutId is the layout to which the fragments will be added
     * @param fragmentTagPrefix defines the unique prefix for fragment tags (pass null for simple
     * running numbers as tags)
     * @return the FragmentTransaction that should be committed.
     */
    fun addFragments(
        context: Context,
        items: List<PageWidgetItem>,
        projectPageType: ProjectPage.Type? = null,
        fragmentManager: FragmentManager,
        reuseTransaction: FragmentTransaction?,
        linearLayoutId: Int,
        fragmentTagPrefix: String?,
        enableAds: Boolean = context.resources.getBoolean(R.bool.firebase__admob__enabled)
    ): FragmentTransaction {
        // The transaction is returned uncommitted, whether reused or new; the caller must commit
        // it.
        val transaction = reuseTransaction ?: fragmentManager.beginTransaction()

        val n = items.size
        // Counts only the banners added in this call, numbered 1, 2, 3 in order. A later call for
        // the same layout starts again at 1.
        var adIndex = 1
        for (i in 0 until n) {
            val item = items[i]
            // Tags are the item's list position, e.g. "page_0" with prefix "page" or "0" without.
            // The same prefix and order must be used on every call, or existing fragments are not
            // found.
            val tag = fragmentTagPrefix?.let { "${it}_$i" } ?: i.toString()
            // Only the item's own fragment is tagged. Its divider and ad have no tag, so skipping
            // here also skips re-adding them.
            if (fragmentManager.findFragmentByTag(tag) != null) {
                // Fragment already exists
                continue
            }

            // Create the fragment
            val fragment = createFragment(item, projectPageType)

            // Add a divider before each item, except after a non-collapsible text item
            val previousItem = items.getOrNull(i - 1)
            // A divider precedes every item except one that follows a non-collapsible TEXT item.
            // The first item always gets one. Past the first two checks previousItem is a TEXT
            // item, so it is non-null.
            if (i == 0
                ||
                previousItem?.type != PageWidgetItem.Type.TEXT
                ||
                previousItem.isCollapsible
            ) {
                // The divider is marked verified only after a collapsible item; for the first item
                // there is none, so it is false.
                val isVerified = previousItem?.isCollapsible ?: false
                val dividerFragment = DividerFragment.newInstance(
                    DisplayOptions.newBuilder()
                        .setTextSize(32)
                        .setVerified(isVerified)
                        .setDrawablePadding(16)
                        .setIconRes(0)
                        .build()
                )
                // The divider is added before the item's fragment so it appears above it in the
                // layout.
                transaction.add(linearLayoutId, dividerFragment)
            }

            // A null fragment leaves its tag unused, so a later call treats the item as new and
            // adds its divider again.
            if (fragment != null) {
                transaction.add(linearLayoutId, fragment, tag)
            }

            if (!enableAds) continue

            // Ads follow every third item position: i = 2, 5, 8 puts a banner after the 3rd, 6th
            // and 9th items. Items skipped as existing never reach this check, so they add no ad.
            if ((i + 1) % 3 == 0) {
                val adMobBannerType =
                    if (projectPageType == ProjectPage.Type.DISCOVER_PAGE) {
                        AdMobBanners.BannerType.DISCOVER
                    } else {
                        AdMobBanners.BannerType.EXTERNAL
                    }
                val adFragment = AdBannerFragment.newInstance(adMobBannerType, adIndex++)
                transaction.add(linearLayoutId, adFragment)
            }
        }
        return transaction
    }

}

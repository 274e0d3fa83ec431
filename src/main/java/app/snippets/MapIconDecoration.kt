/*
 * Draws status badges onto each visible item of a RecyclerView whose adapter holds object
 * snippets. For every child, onDraw gets the bound snippet through getSnippetAt and builds flags
 * from its workflow state and type, from whether it is in the user's own map, and from the
 * offline-maps live data. It then paints tinted bitmaps at fixed corners of the child's bounds.
 * Bottom-corner badges are stacked sideways: each one is shifted by the widths of the badges
 * already placed there. The whole layout mirrors when the right-to-left resource flag is set.
 */
package app.snippets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LightingColorFilter
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import app.livedata.OfflineMapsLiveData
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import de.alpstein.alpregio.HistorischesWeserbergland.R
import display.DensityUtils
import colors.ColorResolver
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isNightMode
import app.edit2.ImagesFragment

/**
 * iconColor is a color resource id, not an ARGB value, and is resolved when the paint is built.
 * padding is in pixels and is kept between each badge and the child's edges.
 */
class MapIconDecoration(context: Context,
                        iconColor: Int = R.color.oa_gray_4b,
                        padding: Int = DensityUtils.dpToPx(context, 8f)) : RecyclerView.ItemDecoration() {

    private val padding = padding
    /**
     * The bitmaps are decoded once for each decoration and reused on every pass, and their pixel
     * sizes drive all the offset arithmetic below.
     */
    private val offlineIcon: Bitmap =
            BitmapFactory.decodeResource(context.resources, R.drawable.ic_offline_alt_white)
    private val lockIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_lock_white)
    private val myMapIcon: Bitmap = BitmapFactory.decodeResource(context.resources,
            R.drawable.ic_added_to_my_map_white)
    private val trashIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.trash_can)
    private val imageIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_image)
    /**
     * The direction comes from a boolean resource rather than from the RecyclerView's layout
     * direction.
     */
    private val isRightToLeft = context.resources.getBoolean(com.zendelix.navigation.R.bool.is_right_to_left)

    /**
     * A LightingColorFilter with add 0 multiplies each channel, so a white icon pixel comes out as
     * exactly the chosen color. Night mode ignores iconColor and uses oa_gray_97.
     */
    private val iconPaint = Paint().apply {
        isAntiAlias = true
        if (context.isNightMode) {
            colorFilter = LightingColorFilter(ColorResolver.getColor(context, R.color.oa_gray_97), 0)
        } else {
            colorFilter = LightingColorFilter(ColorResolver.getColor(context, iconColor), 0)
        }

    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)
        // This is looked up once per pass. With no instance, or no value yet, no offline badges
        // are drawn.
        val overlay = OfflineMapsLiveData.findInstance()
        val myMap =
                RepositoryManager.instance(parent.context).myMap

        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)

            // Children of any other adapter type, or whose item is null, get no badges.
            val ooiSnippet = getSnippetAt(parent, parent.getChildViewHolder(child).bindingAdapterPosition)
                    ?: continue
            val hasId = myMap.hasId(ooiSnippet.id)
            val workflow = ooiSnippet.meta?.workflow
            // A snippet with no meta has a null workflow, which is not PUBLISHED, so it still gets
            // the lock unless its type is excluded.
            val showLock = workflow != Meta.WorkflowState.PUBLISHED
                           && ooiSnippet.type != OoiType.AVALANCHE_REPORT
                           && ooiSnippet.type != OoiType.OTHER
                           && ooiSnippet.type != OoiType.CHALLENGE
            val showTrashcan = workflow == Meta.WorkflowState.DELETED
            val offlineMapOverlay = overlay?.value
            val showOfflineBadge = ooiSnippet !is OtherSnippet
                                   && offlineMapOverlay != null
                                   && (offlineMapOverlay.isOoiInDownloadedMap(ooiSnippet.id) || offlineMapOverlay.isOfflineMapDownloaded(
                    ooiSnippet.id))
            val showImageBadge = ooiSnippet is ImageSnippet && ooiSnippet.hasRelation(
                    ImageSnippet.Relation.IS_PRIMARY)

            // Primary badge to bottom-right (bottom-left when rtl)
            if (showTrashcan) {
                // Trash wins the primary slot over the lock. Example: with padding 24, a 48px
                // icon, child right 1000 and bottom 300, left = 1000 - 48 - 24 = 928 and top =
                // 228.
                val primaryLeft = if (isRightToLeft)
                    child.left + padding else (child.right - trashIcon.width - padding)
                val primaryTop = child.bottom - trashIcon.height - padding
                canvas.drawBitmap(trashIcon, primaryLeft.toFloat(), primaryTop.toFloat(), iconPaint)
            } else if (showLock) {
                val primaryLeft = if (isRightToLeft)
                    child.left + padding else (child.right - lockIcon.width - padding)
                val primaryTop = child.bottom - lockIcon.height - padding
                canvas.drawBitmap(lockIcon, primaryLeft.toFloat(), primaryTop.toFloat(), iconPaint)
            }

            // Offline badge offset from primary bottom-right badge
            if (showOfflineBadge) {
                var offlineLeft = if (isRightToLeft) child.left + padding else (child.right - offlineIcon.width - padding)
                val offlineTop = child.bottom - offlineIcon.height - padding
                // The badge moves inward by one lock width only when showLock is set. With the
                // numbers above and a 48px icon, it goes from 928 to 880.
                if (showLock) {
                    offlineLeft = if (isRightToLeft)
                        offlineLeft + lockIcon.width else offlineLeft - lockIcon.width
                }
                canvas.drawBitmap(offlineIcon,
                        offlineLeft.toFloat(), offlineTop.toFloat(), iconPaint)
            }

            // Image badge
            if (showImageBadge) {
                // The image badge sits alone at the top-left corner, or the top-right in
                // right-to-left mode, so it needs no stacking.
                val primaryLeft = if (isRightToLeft)
                    child.right - imageIcon.width - padding else (child.left + padding)
                val primaryTop = child.top + padding
                canvas.drawBitmap(imageIcon, primaryLeft.toFloat(), primaryTop.toFloat(), iconPaint)
            }

            // Added-to-My-Map badge, offset next to the lock and offline badges
            if (hasId) {
                // The shifts add up. With the lock and offline badges both shown and 48px icons,
                // the left goes 928, then 880, then 832.
                var addLeft = if (isRightToLeft) child.left + padding else (child.right - myMapIcon.width - padding)
                val addTop = child.bottom - myMapIcon.height - padding
                if (showLock) {
                    addLeft = if (isRightToLeft) addLeft + lockIcon.width else addLeft - lockIcon.width
                }
                if (showOfflineBadge) {
                    addLeft = if (isRightToLeft) addLeft + offlineIcon.width else addLeft - offlineIcon.width
                }
                canvas.drawBitmap(myMapIcon, addLeft.toFloat(), addTop.toFloat(), iconPaint)
            }
        }
    }

    /**
     * Returns null for any other adapter, or when there is no adapter.
     */
    fun getSnippetAt(recyclerView: RecyclerView, pos: Int): OoiSnippet? {

        val adapter = recyclerView.adapter
        if (adapter is SnippetAdapter) {
            return adapter.getItem(pos) as OoiSnippet?
        } else if (adapter is ImagesFragment.ImageAdapter) {
            return adapter.getItem(pos)
        }
        return null
    }
}

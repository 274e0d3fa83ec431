/*
 * Reports teaser impressions for list rows that are actually on screen, once per snippet id.
 * Callers pass the same mutable set on each call; ids are added to it when first seen visible, so
 * later scrolls skip them.
 */
package app.snippets

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue
import app.extensions.ViewGroupUtils
import app.snippet.Logger2

object TeaserTracker {
    @JvmStatic
    fun trackVisibleTeasers(recyclerView: RecyclerView?, adapter: SnippetAdapter?, trackedTeaserSnippetIds: MutableSet<String>) {
        // Nothing to track without a list and its adapter
        if (recyclerView == null || adapter == null) {
            return
        }

        // Track which teaser snippets are visible on the screen
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        for (i in firstVisibleItem..lastVisibleItem) {
            val snippet = adapter.getItem(i)
            val snippetId = snippet?.getId()
            if (snippet == null || snippetId == null || trackedTeaserSnippetIds.contains(snippet.getId())) {
                continue
            }

            val view = layoutManager.findViewByPosition(i) ?: continue
            // Rows that ViewGroupUtils does not report as visible stay untracked and can be
            // reported on a later call.
            if (!ViewGroupUtils.isVisible(view, true)) {
                continue
            }

            // The id is recorded before the report, so a missing content-reach service still marks
            // it tracked and it is not retried.
            if (trackedTeaserSnippetIds.add(snippetId)) {
                Logger2.log("ContentReachReportTrackingHelper", "tracked teaser: $snippetId")
                // Report the teaser impression to the content reach queue
                val repositoryManager = RepositoryManager.instance(recyclerView.context)
                val analysisManager = repositoryManager.getContentReach() ?: continue
                analysisManager.track(ContentReachReportQueue.InternalAspect.TEASER, snippet.getType(), snippetId)
            }
        }
    }
}

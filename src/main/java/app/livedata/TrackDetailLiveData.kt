/*
 * Loads and edits one Track through OoiEditLiveData, backed by both the tracks and foreign-tracks
 * repositories, and by default reloads on sync-manager reset broadcasts and on matching repository
 * updates or deletes. applyChanges produces an edited Track by running a builder block.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import android.os.Bundle
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.Track

/**
 * The default filters are computed from ooiId; passing intentFilters explicitly replaces all of
 * them.
 */
class TrackDetailLiveData(application: Application,
		ooiId: String? = null,
		initialArgs: Bundle? = null,
		intentFilters: Array<out IntentFilter> = buildFilters(ooiId)) :
		OoiEditLiveData<Track>(
				application,
				RepositoryManager.instance(application).tracks,
				RepositoryManager.instance(application).foreignTracks,
				ooiId,
				initialArgs,
				intentFilters
		) {

	companion object {
		private fun buildFilters(ooiId: String?) =
				if (ooiId != null)
					/**
					 * With an id, updates and deletes of that id are watched in both track types;
					 * without one, only TRACKS is watched, with "*" passed in place of an id.
					 */
					arrayOf(
							IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
							IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
							Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, ooiId),
							Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, ooiId),
							Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId),
							Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, ooiId)
					)
				else
					arrayOf(
							IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
							IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET"),
							Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
							Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*")
					)
	}

	override fun applyChanges(data: Track, block: OoiDetailedBuilder<*, *>.() -> Unit): Track {
		return data.newBuilder().also(block).build()
	}
}

/*
 * Provides a single shared, editable live data for the user profile, built on OoiEditLiveData. It
 * uses the user-profile repository, no foreign repository, the default local profile id and no
 * initial arguments. The constructor is private, and the companion hands its reference to
 * SingletonHolder, keyed by Application. The object listens for profile updates, social relation
 * changes and sync-manager resets. Live data is switched off through isLiveDataEnabled. Edits go
 * through applyChanges, which builds a new User from a builder block.
 */
package app.livedata

import android.app.Application
import android.content.IntentFilter
import util.SingletonHolder
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The constructor is private, so the only way to create this object here is the ::UserDataSource
 * reference passed in FACTORY.
 */
class UserDataSource private constructor(application: Application) : OoiEditLiveData<User>(
    application,
    RepositoryManager.instance(application).userProfile,
    null,
    UserProfileRepository.userProfileDefaultLocalId(),
    null,
    userFilters()
) {

    /**
     * The companion is named FACTORY. It passes the constructor reference to SingletonHolder with
     * Application as its argument type, and SingletonHolder governs how the instance is made and
     * reused.
     */
    companion object FACTORY : SingletonHolder<UserDataSource, Application>(::UserDataSource) {

        private fun userFilters() : Array<IntentFilter> {
            // There are fifteen filters. One is an update on USER_PROFILE. Twelve are create,
            // update and delete on each of SOCIAL_FOLLOWING, SOCIAL_FOLLOWERS, SOCIAL_BLOCKING and
            // SOCIAL_BLOCKERS, all with "*" as the id. The last two are the sync-manager reset
            // actions.
            return arrayOf(
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.USER_PROFILE, "*"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWING, "*"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_FOLLOWERS, "*"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_BLOCKING, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_BLOCKING, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_BLOCKING, "*"),
                Repository.Broadcast.createCreateIntentFilterFor(Repository.Type.SOCIAL_BLOCKERS, "*"),
                Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.SOCIAL_BLOCKERS, "*"),
                Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.SOCIAL_BLOCKERS, "*"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET"),
                IntentFilter("com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET")
            )
        }

    }

    /**
     * Live data is disabled for users.
     */
    override val isLiveDataEnabled = false

    override fun applyChanges(data: User, block: (OoiDetailedBuilder<*, *>) -> Unit): User {
        // The block changes the builder taken from the current User, and build runs after it so
        // that those changes are in the returned User.
        val builder = data.newBuilder()
        block(builder)
        return builder.build()
    }

}

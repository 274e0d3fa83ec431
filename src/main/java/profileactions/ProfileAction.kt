/*
 * Lists the actions a user profile screen can offer and carries out each one. isAvailable decides
 * per action, from the user's data and boolean resource flags, whether it should be shown. perform
 * then dispatches on the constant, mostly by building a list or detail fragment and opening it
 * through the host fragment's delegate together with the given shared elements. URL actions hand a
 * contact or web-profile field to OoiAction.openUrl, and login and register go to the login
 * screen. FOLLOW and UNFOLLOW change the following state through RepositoryManager and request a
 * sync once that completes.
 */
package profileactions

import android.content.Context
import android.view.View
import androidx.core.util.Pair
import app.avalanche.DistanceHelper
import app.avalanche.OoiAction
import app.gallery.ImageViewerFragment
import app.menu.MainMenuType
import app.menu.OoiNavigator
import app.quadelia.EmptyStateModel
import app.snippets.SnippetListFragment
import challenges.ChallengesCompletedListFragment
import com.zendelix.navigation.R
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery
import com.zendelix.sdk.api.community.query.content.ToursContentQuery
import com.zendelix.sdk.api.community.query.content.TracksContentQuery
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.SocialFollowingModule
import com.zendelix.showcase.modules.UserProfileModule

/**
 * A new constant does nothing until it gets a branch in perform, because perform's else branch
 * ignores unmatched values. It needs a branch in isAvailable only if it must be hidden in some
 * cases.
 */
enum class ProfileAction {
    OPEN_BASKET_DONE,
    OPEN_BASKET_PLANNED,
    OPEN_BASKET_SAVED,
    OPEN_BASKETS,
    OPEN_COMMENTS,
    OPEN_CONDITIONS,
    OPEN_FAVORITE_REGIONS,
    OPEN_GALLERY,
    OPEN_HOMEBASE_REGION,
    OPEN_HOMEPAGE,
    OPEN_LOGIN,
    OPEN_PROFILE,
    OPEN_PURCHASES,
    OPEN_REGISTER,
    OPEN_SOCIAL_PROFILE_FACEBOOK,
    OPEN_SOCIAL_PROFILE_GOOGLE,
    OPEN_SOCIAL_PROFILE_INSTAGRAM,
    OPEN_SOCIAL_PROFILE_LINKED_IN,
    OPEN_SOCIAL_PROFILE_TWITTER,
    OPEN_SOCIAL_PROFILE_XING,
    OPEN_SOCIAL_PROFILE_YOUTUBE,
    OPEN_SOURCE,
    OPEN_TOURS,
    OPEN_TRACKS,
    OPEN_COMPLETED_CHALLENGES,
    OPEN_FOLLOWERS,
    OPEN_FOLLOWING,
    FOLLOW,
    UNFOLLOW;

    /**
     * Completion callbacks for FOLLOW and UNFOLLOW. They sit in the companion so the async lambdas
     * capture only the context and the repository manager.
     */
    companion object {
        /**
         * Receives the follow result. The check `true == parameter` treats null like false, so the
         * SOCIAL_FOLLOWING sync is requested only when the result is true and a network is
         * available; a failed or offline follow triggers no sync.
         */
        private fun onFollowSynced(
            context: Context,
            repositoryManager: RepositoryManager,
            parameter: Boolean?
        ) {
            if (true == parameter && ConnectivityHelper.isNetworkAvailable(context)) {
                repositoryManager.requestSync(Repository.Type.SOCIAL_FOLLOWING)
            }
        }

        /**
         * Applies the same rule as onFollowSynced to the unfollow result.
         */
        private fun onUnfollowSynced(
            context: Context,
            repositoryManager: RepositoryManager,
            parameter: Boolean?
        ) {
            if (true == parameter && ConnectivityHelper.isNetworkAvailable(context)) {
                repositoryManager.requestSync(Repository.Type.SOCIAL_FOLLOWING)
            }
        }
    }

    /**
     * Returns true if this action should be visible in the current app environment.
     */
    fun isAvailable(context: Context, userProfile: User?): Boolean {
        // Only five actions have conditions; every other constant is available even when
        // userProfile is null. OPEN_SOURCE, OPEN_HOMEBASE_REGION, OPEN_FAVORITE_REGIONS and
        // OPEN_COMPLETED_CHALLENGES return false for a null profile, because their safe-call
        // chains yield null or empty.
        when (this) {
            OPEN_GALLERY ->
                if (DistanceHelper.collectProfileAndBackgroundImages(userProfile).isEmpty()) return false

            // OPEN_SOURCE needs a source with an id, and perform checks the same id before opening
            // the source details.
            OPEN_SOURCE ->
                if (null == userProfile?.meta?.source?.id) return false

            // Both region actions also need the travel_guide__enabled boolean resource. With that
            // flag off they stay hidden even when region data exists.
            OPEN_HOMEBASE_REGION ->
                if (userProfile?.primaryRegion == null || !context.resources.getBoolean(R.bool.travel_guide__enabled)) return false

            OPEN_FAVORITE_REGIONS ->
                if (userProfile?.regions.isNullOrEmpty() || !context.resources.getBoolean(R.bool.travel_guide__enabled)) return false

            // Completed challenges need at least one achievement and the challenges__enabled
            // resource.
            OPEN_COMPLETED_CHALLENGES ->
                if (userProfile?.achievements.isNullOrEmpty() || !context.resources.getBoolean(R.bool.challenges__enabled)) return false

            else -> {}
        }

        // Reached by every constant without a rule above and by the conditioned ones whose checks
        // passed.
        return true
    }

    /**
     * Performs this action.
     */
    fun perform(
        fragment: ToolbarFragment,
        userProfile: User,
        sharedElements: List<Pair<View, String>>
    ) {
        // Expects an action that isAvailable accepted. Only OPEN_GALLERY and OPEN_SOURCE recheck
        // their data here; OPEN_HOMEBASE_REGION, OPEN_FAVORITE_REGIONS and
        // OPEN_COMPLETED_CHALLENGES pass the profile fields on as they are.
        when (this) {
            OPEN_GALLERY -> {
                val ooiList = DistanceHelper.collectProfileAndBackgroundImages(userProfile)

                // Guards against callers that skip isAvailable, since an empty list has nothing to
                // show.
                if (ooiList.isEmpty()) return

                // One image opens straight in the image viewer. With two or more, for example a
                // profile image plus a background image, a titled snippet list over their ids
                // opens instead.
                val targetFragment =
                    if (ooiList.size == 1) ImageViewerFragment.newInstance(
                        ooiList
                    )
                    else MapListModuleFragment.newInstanceSimple(
                        fragment.getString(R.string.gallery),
                        SnippetListFragment.newBuilder()
                            .setDataSourceIdsWithMode(CollectionUtils.asIdList(ooiList), 4)
                            .setShowHeader(false)
                    )

                fragment.delegate.openFragment(targetFragment, sharedElements)
            }

            // Rechecked here because meta and source are nullable, whatever isAvailable decided
            // earlier.
            OPEN_SOURCE -> {
                val source = userProfile.meta?.source
                if (source?.id != null) {
                    fragment.delegate.openFragment(
                        OoiDetailsFragment.newInstanceForSource(source),
                        sharedElements
                    )
                }
            }

            OPEN_HOMEBASE_REGION ->
                fragment.delegate.openFragment(
                    OoiDetailsFragment.newInstanceForRegion(userProfile.primaryRegion),
                    sharedElements
                )

            // Favorite regions open as a titled snippet list over the ids of userProfile.regions.
            OPEN_FAVORITE_REGIONS ->
                fragment.delegate.openFragment(
                    MapListModuleFragment.newInstanceSimple(
                        fragment.getString(R.string.regions),
                        SnippetListFragment.newBuilder().setDataSourceIds(CollectionUtils.asIdList(userProfile.regions))
                    ),
                    sharedElements
                )

            // Opens the completed-challenges list for this user's id, with false as the second
            // argument.
            OPEN_COMPLETED_CHALLENGES ->
                fragment.delegate.openFragment(
                    ChallengesCompletedListFragment.newInstance(userProfile.id, false),
                    sharedElements
                )

            // Tours, tracks, lists, comments and conditions all follow one pattern: a snippet list
            // driven by a content query filtered by userProfile.id, with an empty-state image and
            // text shown when the user has no entries.
            OPEN_TOURS ->
                fragment.delegate.openFragment(
                    MapListModuleFragment.newInstanceSimple(
                        fragment.getString(R.string.tours),
                        SnippetListFragment.newBuilder()
                            .setContentQuery(
                                ToursContentQuery.builder().userId(userProfile.id).build()
                            )
                            .setEmptyViewConfiguration(
                                EmptyStateModel.newBuilder()
                                    .setImageRes(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.tours_empty)
                                    .setText(fragment.getString(R.string.tours_no_content))
                                    .build()
                            )
                    ),
                    sharedElements
                )

            // Tracks use newInstanceWithTitle with a true flag instead of newInstanceSimple, but
            // otherwise build the list the same way.
            OPEN_TRACKS ->
                fragment.delegate.openFragment(
                    MapListModuleFragment.newInstanceWithTitle(
                        fragment.getString(R.string.tracks), true,
                        SnippetListFragment.newBuilder()
                            .setEmptyViewConfiguration(
                                EmptyStateModel.newBuilder()
                                    .setImageRes(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.tours_empty)
                                    .setText(fragment.getString(R.string.accessibility_public_tracks_none))
                                    .build()
                            )
                            .setContentQuery(
                                TracksContentQuery.builder().userId(userProfile.id).build()
                            )
                    ),
                    sharedElements
                )

            OPEN_BASKETS ->
                fragment.delegate.openFragment(
                    MapListModuleFragment.newInstanceSimple(
                        fragment.getString(R.string.lists),
                        SnippetListFragment.newBuilder()
                            .setContentQuery(
                                BasketsContentQuery.builder().userId(userProfile.id).build()
                            )
                            .setEmptyViewConfiguration(
                                EmptyStateModel.newBuilder()
                                    .setImageRes(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.lists_empty)
                                    .setText(fragment.getString(R.string.empty_list))
                                    .build()
                            )
                    ),
                    sharedElements
                )

            OPEN_COMMENTS ->
                fragment.delegate.openFragment(
                    MapListModuleFragment.newInstanceSimple(
                        fragment.getString(R.string.comments),
                        SnippetListFragment.newBuilder()
                            .setContentQuery(
                                CommentsContentQuery.builder().userId(userProfile.id).build()
                            )
                            .setEmptyViewConfiguration(
                                EmptyStateModel.newBuilder()
                                    .setImageRes(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.comments_empty)
                                    .setText(fragment.getString(R.string.notice_no_comments))
                                    .build()
                            )
                    ),
                    sharedElements
                )

            // Register and login share one path. tag receives the constant's name, so the login
            // screen gets OPEN_REGISTER or OPEN_LOGIN depending on which row was chosen.
            OPEN_REGISTER,
            OPEN_LOGIN ->
                OoiNavigator.showLoginWithTarget(
                    fragment,
                    true,
                    MainMenuType.COMMUNITY,
                    null,
                    tag = name
                )

            OPEN_PROFILE -> {
                fragment.delegate.openFragment(
                    UserProfileModule.createForUser(fragment.requireContext(), userProfile),
                    sharedElements
                )
            }

            OPEN_CONDITIONS ->
                fragment.delegate.openFragment(
                    MapListModuleFragment.newInstanceSimple(
                        fragment.getString(R.string.community_myCurrentConditions),
                        SnippetListFragment.newBuilder()
                            .setContentQuery(
                                ConditionsContentQuery.builder().userId(userProfile.id).build()
                            )
                            .setEmptyViewConfiguration(
                                EmptyStateModel.newBuilder()
                                    .setImageRes(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.conditions_empty)
                                    .setText(fragment.getString(R.string.conditions_no_content))
                                    .build()
                            )
                    ),
                    sharedElements
                )

            // The three basket actions pass the local id of the DONE, PLANNED or DEFAULT basket as
            // the search query instead of a content query with the user id.
            OPEN_BASKET_DONE ->
                fragment.delegate.openFragment(
                    MapListModuleFragment.newInstanceSimple(
                        fragment.getString(R.string.basket_done_short),
                        SnippetListFragment.newBuilder().setSearchQuery(BasketsRepository.BasketId.DONE.localId)
                    ),
                    sharedElements
                )

            OPEN_BASKET_PLANNED ->
                fragment.delegate.openFragment(
                    MapListModuleFragment.newInstanceSimple(
                        fragment.getString(R.string.basket_planned_short),
                        SnippetListFragment.newBuilder().setSearchQuery(BasketsRepository.BasketId.PLANNED.localId)
                    ),
                    sharedElements
                )

            OPEN_BASKET_SAVED ->
                fragment.delegate.openFragment(
                    MapListModuleFragment.newInstanceSimple(
                        fragment.getString(R.string.basket_defaultTitle),
                        SnippetListFragment.newBuilder().setSearchQuery(BasketsRepository.BasketId.DEFAULT.localId)
                    ),
                    sharedElements
                )

            // Homepage and social-profile actions forward one URL field of the profile to
            // OoiAction.openUrl without checking it here.
            OPEN_HOMEPAGE -> OoiAction.openUrl(fragment, userProfile.contact.homepage)

            OPEN_SOCIAL_PROFILE_YOUTUBE -> OoiAction.openUrl(fragment, userProfile.webProfile.youtube)

            OPEN_SOCIAL_PROFILE_FACEBOOK -> OoiAction.openUrl(fragment, userProfile.webProfile.facebook)

            OPEN_SOCIAL_PROFILE_INSTAGRAM -> OoiAction.openUrl(fragment, userProfile.webProfile.instagram)

            OPEN_SOCIAL_PROFILE_TWITTER -> OoiAction.openUrl(fragment, userProfile.webProfile.twitter)

            OPEN_SOCIAL_PROFILE_GOOGLE -> OoiAction.openUrl(fragment, userProfile.webProfile.google)

            OPEN_SOCIAL_PROFILE_LINKED_IN -> OoiAction.openUrl(fragment, userProfile.webProfile.linkedIn)

            OPEN_SOCIAL_PROFILE_XING -> OoiAction.openUrl(fragment, userProfile.webProfile.xing)

            // Followers and following open the same module and differ only in the tag string
            // passed to createForUser.
            OPEN_FOLLOWERS -> fragment.delegate.openFragment(
                SocialFollowingModule.createForUser(
                    userProfile,
                    "followers_fragment"
                ),
                sharedElements
            )

            OPEN_FOLLOWING -> fragment.delegate.openFragment(
                SocialFollowingModule.createForUser(
                    userProfile,
                    "following_fragment"
                ),
                sharedElements
            )

            // The application context outlives the fragment, so the async callback can still check
            // connectivity and request a sync after the fragment is gone.
            FOLLOW -> {
                val context = fragment.requireContext().applicationContext
                val repositoryManager = RepositoryManager.instance(context)

                // The follow request runs via async, and its Boolean result reaches
                // onFollowSynced, which decides whether to sync.
                repositoryManager.socialFollowing.follow(userProfile)
                    .async { parameter -> onFollowSynced(context, repositoryManager, parameter) }
            }

            UNFOLLOW -> {
                val context = fragment.requireContext().applicationContext
                val repositoryManager = RepositoryManager.instance(context)

                // Mirrors FOLLOW, with the unfollow result going to onUnfollowSynced.
                repositoryManager.socialFollowing.unfollow(userProfile).async { parameter ->
                    onUnfollowSynced(
                        context,
                        repositoryManager,
                        parameter
                    )
                }
            }

            else -> {}
        }
    }

    /**
     * Performs this action for the user's profile.
     */
    fun performForProfile(
        fragment: UserProfileModule,
        userProfile: User,
        sharedElements: List<Pair<View, String>>
    ) {
        // UserProfileModule is passed on as the ToolbarFragment, so profile screens get exactly
        // the behaviour of perform.
        perform(fragment, userProfile, sharedElements)
    }
}

package com.zendelix.sdk.api.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.share.ShareableObject;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import res.StringRes;

/**
 * A collection of often used methods for the sync module.
 */
public class Utils {

    /**
     * The maximum distance between start and end point for an OOI to be a round trip tour.
     */
    public static final int MAXIMUM_DISTANCE_FOR_ROUND_TRIP_TOUR = 150;

    /**
     * The minimum distance between start and end point for an OOI to be a one way tour.
     */
    public static final int MINIMUM_DISTANCE_FOR_ONE_WAY_TOUR = 1000;

    private final OAX mOA;

    public Utils(@NonNull OAX oa) {
        mOA = oa;
    }

    /**
     * Returns the {@link TourPath} of the given {@link Tour} or {@link Track} object.
     *
     * @param ooi The {@link OoiDetailed} object from which the path should be extracted
     * @return A {@link TourPath} object.
     */
    @Nullable
    public static TourPath extractTourPath(@NonNull OoiDetailed ooi) {
        // Any type other than TOUR is cast to Track. Callers must pass a tour or a track,
        // otherwise a ClassCastException is thrown.
        return (ooi.getType() == OoiType.TOUR) ? ((Tour) ooi).getPath() : ((Track) ooi).getPath();
    }

    /**
     * Generates tags "loop tour" or "one way tour" based on the path for track and tour.
     * <ul>
     * <li>If the starting and end point of the tour are closer to each other than {@link Utils#MAXIMUM_DISTANCE_FOR_ROUND_TRIP_TOUR}
     * and the tour is longer than 300, it adds a tag which states "loop tour".
     * <li>Otherwise, if the distance between the two points is more than {@link Utils#MINIMUM_DISTANCE_FOR_ONE_WAY_TOUR}, it adds a tag "one way tour".
     * </ul>
     *
     * @param ctx The current context
     * @param ooi The {@link OoiDetailed} object for which the tags should be generated
     * @return A newly generated list of {@link Tag} objects or
     *         an empty list if no tag is to be added or if the given ooi is neither {@link OoiType#TOUR} nor {@link OoiType#TRACK}.
     */
    @NonNull
    public static List<Tag> generateTagsFor(@NonNull Context ctx, @NonNull OoiDetailed ooi) {
        List<Tag> result = new ArrayList<>();

        if (ooi.getType() == OoiType.TOUR || ooi.getType() == OoiType.TRACK) {
            TourPath tourPath = extractTourPath(ooi);

            if (tourPath == null) {
                return result;
            }

            // Generate the tags for "loop tour" and "one way tour"
            final List<ApiLocation> coordinates = tourPath.asGeoJson().joinedCoordinates();
            // Needs at least a start and an end point and a length summary; otherwise no tag is
            // added.
            if (coordinates.size() >= 2 && tourPath.getMeta() != null && tourPath.getMeta().getSummary() != null) {
                // Straight-line distance between the first and the last point, independent of the
                // path length.
                final float distance = coordinates.get(0).distanceTo(coordinates.get(coordinates.size() - 1));
                // Examples: a gap of 100 with length 5000 gives loopTour. A gap of 100 with length
                // 200 gives nothing, and so does a gap of 500. A gap of 1200 gives oneWayTour.
                if (distance < MAXIMUM_DISTANCE_FOR_ROUND_TRIP_TOUR && tourPath.getMeta().getSummary().getLength() > 300) {
                    result.add(Tag.builder().name("loopTour").title(ctx.getString(StringRes.loopTourTitle)).build());
                } else if (distance > MINIMUM_DISTANCE_FOR_ONE_WAY_TOUR) {
                    result.add(Tag.builder().name("oneWayTour").title(ctx.getString(StringRes.oneWayTourTitle)).build());
                }
            }
        }

        return result;
    }

    /**
     * Returns the given user's backend ID, or NULL if the given user is NULL.
     *
     * @param user The {@link User} objects to extract the ID from
     * @return The backend ID, or NULL if the given user is NULL.
     */
    @Nullable
    public static String getBackendId(@Nullable User user) {
        return user != null ? SyncUtils.getObjectBackendId(user) : null;
    }

    /**
     * Checks the given {@link IdObject} object's IDs against the given ID. Returns `true` if the object has a backend ID
     * and the given ID equals either its backend ID or its local ID.
     *
     * @param idObject The {@link IdObject} object to check the ID against
     * @param otherId  The ID to check
     * @return True, if the second ID matches the idObject.
     */
    public boolean checkObjectIdMatches(@NonNull IdObject idObject, @Nullable String otherId) {
        String remoteId = SyncUtils.getBackendId(idObject);
        String localId = SyncUtils.getLocalId(idObject);
        // Without a backend ID the result is always false, even if otherId equals the local ID.
        return (remoteId != null) && (otherId != null) && (otherId.equals(remoteId) || otherId.equals(localId));
    }

    /**
     * Resets the allowed-to-sync flag of all tracks and then all tours, except for the given IDs.
     *
     * @param exceptLocalObjectIds Do not change the given IDs
     * @return A {@link BaseRequest} object for the request.
     */
    @NonNull
    public BaseRequest<Unit> cleanupPendingSyncData(@Nullable final String... exceptLocalObjectIds) {
        final RepositoryManager rm = RepositoryManager.instance(mOA.getContext());

        // Tours are reset only after the request for tracks has completed. Both use the same
        // exception list.
        return new ChainedRequest<Unit, Unit>(rm.getTracks().setAllAllowedToSyncExcept(exceptLocalObjectIds)) {
            @Override
            public BaseRequest<Unit> with(Unit aVoid) {
                return rm.getTours().setAllAllowedToSyncExcept(exceptLocalObjectIds);
            }
        };
    }

    /**
     * Returns the <code>T</code> object from the given list whose ID matches the given object's backend or local ID.
     *
     * @param idObject The {@link IdObject} object with a <code>T</code> ID
     * @param list     The {@link IdObject} list with a <code>T</code> ID
     * @param <T>      The {@link IdObject} object type from the list
     * @return The <code>T</code> object if it is contained in the given list or NULL otherwise.
     */
    @Nullable
    public <T extends IdObject> T getObjectByIdIfContained(@Nullable IdObject idObject, @Nullable List<T> list) {
        String remoteId = SyncUtils.getBackendId(idObject);
        String localId = SyncUtils.getLocalId(idObject);

        // Without a backend ID nothing is matched, even if the local ID appears in the list. The
        // first matching element is returned.
        if (remoteId != null && (list != null) && !list.isEmpty()) {
            for (T existingIdObject : list) {
                if (existingIdObject.getId().equals(remoteId) || existingIdObject.getId().equals(localId)) {
                    return existingIdObject;
                }
            }
        }

        return null;
    }

    /**
     * Checks if the given {@link OoiDetailed} object has an empty author.
     *
     * @param ooiDetailed The {@link OoiDetailed} object to be checked for an empty author
     * @return True, if the object lack an author attribute, false otherwise.
     */
    public boolean hasEmptyAuthor(@Nullable OoiDetailed ooiDetailed) {
        final Author author = (ooiDetailed != null && ooiDetailed.getMeta() != null) ? ooiDetailed.getMeta().getAuthor() : null;
        final String authorId = (author != null) ? author.getId() : null;
        // An author with an empty ID counts as no author.
        return (authorId == null || authorId.isEmpty());
    }

    /**
     * Iterates over the list of {@link IdObject} objects, and check if the given {@link OoiDetailed} object is contained or not.
     *
     * @param idObject The {@link OoiDetailed} object to check
     * @param list     The {@link IdObject} list to iterate on
     * @return True, if the object is contained in the list, false otherwise.
     */
    public boolean isContainedIn(@Nullable OoiDetailed idObject, @Nullable List<? extends IdObject> list) {
        if ((idObject != null) && (list != null) && !list.isEmpty()) {
            final String remoteId = SyncUtils.getBackendId(idObject);
            final String localId = SyncUtils.getLocalId(idObject);
            // The object matches when either its backend ID or its local ID appears among the
            // list's IDs.
            final Set<String> filterSet = CollectionUtils.asIdSet(list);
            return (remoteId != null && filterSet.contains(remoteId)) || (localId != null && filterSet.contains(localId));
        }
        return false;
    }

    /**
     * Determine whether the repository type is one which can contain
     * own user's content
     * @return Whether repository can contain own user's content
     */
    public boolean isOwnContentRepositoryType(@Nullable Repository.Type type) {
        if (type == null) {
            return false;
        }

        // Only these types can hold the user's own content; any other type returns false.
        switch (type) {
            case BASKETS:
            case COMMENTS:
            case CONDITIONS:
            case GASTRONOMIES:
            case FACILITIES:
            case IMAGES:
            case POIS:
            case TASKS:
            case TOURS:
            case TRACKS:
            case USER_PROFILE:
            case SOCIAL_GROUPS:
            case TEAM_ACTIVITIES:
                return true;
            default:
                return false;
        }
    }

    /**
     * Check whether the given {@link OoiSnippet} belongs to own content.
     *
     * @param ooiSnippet The {@link OoiSnippet} object to check
     * @return True, if the object is an own content, false otherwise.
     */
    public boolean isOwnedContent(@Nullable OoiSnippet ooiSnippet) {

        // Determine whether repository type "can" be owned
        Repository.Type type = Repository.Type.fromId(ooiSnippet.getId());
        // If the type parsed from the ID can hold own content, the result is true without a
        // database lookup.
        if (isOwnContentRepositoryType(type)) {
            return true;
        }

        RepositoryManager rm = RepositoryManager.instance(mOA.getContext());

        // Determine whether snippet is in user's database
        String remoteId = SyncUtils.getBackendId(ooiSnippet);
        // Otherwise the snippet is owned if any of these repositories holds its backend ID. Team
        // activities are not looked up here, so they count as owned only through the type check
        // above.
        return !(!rm.getBaskets().hasId(remoteId) && !rm.getComments().hasId(remoteId) && !rm.getConditions().hasId(remoteId) &&
                !rm.getGastronomies().hasId(remoteId) && !rm.getFacilities().hasId(remoteId) && !rm.getImages().hasId(remoteId) && !rm.getPois().hasId(remoteId) &&
                !rm.getTasks().hasId(remoteId) && !rm.getTours().hasId(remoteId) &&
                !rm.getTracks().hasId(remoteId) && !rm.getUserProfile().hasId(remoteId) && !rm.getSocialGroups().hasId(remoteId));
    }

    /**
     * Returns <code>true</code> if the given {@link OoiDetailed} can be shared otherwise <code>false</code>.
     * <p>
     * An object cannot be shared if it is unsynced content
     * or if its type is {@link OoiType#FACILITY}.
     *
     * @param ooiSnippet The {@link OoiDetailed} object to check
     * @return True, if the object can be shared, false otherwise.
     */
    public boolean isShareable(@NonNull OoiDetailed ooiSnippet) {
        return (!isUnsyncedContent(ooiSnippet) && ooiSnippet.getType() != OoiType.FACILITY);
    }

    /**
     * Checks whether this {@link OoiDetailed} is own content whose backend ID is still a local ID.
     *
     * @return <code>true</code> if the content has not been synced yet.
     */
    public boolean isUnsyncedContent(@NonNull OoiDetailed ooiSnippet) {
        // Both conditions must hold: the backend ID is still a local ID, and the content is owned.
        return (SyncUtils.isLocalId(SyncUtils.getBackendId(ooiSnippet)) && isOwnedContent(ooiSnippet));
    }

    /**
     * Maps the given local ID to its backend ID and loads the sharing link for it.
     *
     * @param localId The ID for which the sharable link is desired
     * @return The result object as a {@link ShareableObject}.
     */
    @NonNull
    public BaseRequest<ShareableObject> loadSharingLink(@NonNull final String localId) {
        // Runs the mapping inside a request. Any result other than exactly one ID gives null,
        // which is then passed on as the backend ID.
        return new ChainedRequest<String, ShareableObject>(mOA.util().block(() -> {
            List<String> idList = RepositoryManager.instance(mOA.getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localId));

            // If no backend ID is found we fail by returning a NULL object.
            return (idList != null && idList.size() == 1) ? idList.get(0) : null;
        })) {
            @Override
            public BaseRequest<ShareableObject> with(String backendId) {
                return mOA.communityX().share().link(backendId);
            }
        };
    }
}

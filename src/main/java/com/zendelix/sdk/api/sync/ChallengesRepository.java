/*
 * Synchronizes the user's challenge memberships between the local sync store and the community
 * backend. Joining, leaving and POI check-ins are the only changes supported. signup writes a
 * challenge with a fresh local id and a new participant into the sync engine, keeping the backend
 * id under "id", which createObjectOnServer reads to sign up on the server. leave goes through the
 * inherited delete, and deleteObjectOnServer leaves the challenge on the server. Check-ins append
 * newlyAchieved entries to the stored participant progress; updateObjectOnServer uploads them and
 * takes the participant the server sends back. Ids queued through forceUpdateOnNextSync are shared
 * across threads under a lock and flagged in the next fetchAllIds result.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.util.Pair;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.NoResultException;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.community.query.UserRecommendationsQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.ChallengeNewlyAchieved;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.objects.ooi.snippet.ChallengeSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ChallengesRepository extends Repository<Challenge> {

    /**
     * Ids to flag for a forced refresh in the next fetchAllIds; it may hold local or backend ids
     * and is only touched while synchronized on the set itself, so adds and the drain in
     * extractForceUpdateIds don't interleave.
     */
    private final Set<String> forceUpdateIds = new HashSet<>();

    public ChallengesRepository(@NonNull OAX oax, @NonNull Logger syncLogger) {
        super(oax, Type.CHALLENGES, syncLogger);
    }

    /**
     * Copies and clears the pending ids in one locked step, so each queued id is handed out once,
     * then resolves them to backend ids outside the lock.
     */
    private Set<String> extractForceUpdateIds() {
        Set<String> extractedIds;
        synchronized (forceUpdateIds) {
            extractedIds = new HashSet<>(forceUpdateIds);
            forceUpdateIds.removeAll(extractedIds);
        }
        // Local IDs might have a mapped backend ID in the database
        Set<String> forceUpdateIds = new HashSet<>();
        // Example: a local id whose backend mapping is known becomes that backend id; one that
        // maps to nothing yields null and is dropped, so it is neither flagged nor put back when
        // fetchAllIds fails.
        for (String id : extractedIds) {
            if (SyncUtils.isLocalId(id)) {
                id = getSyncEngine().mapLocalIdToBackendId(id);
            }
            if (id == null) {
                continue;
            }
            forceUpdateIds.add(id);
        }
        return forceUpdateIds;
    }

    /**
     * Duplicates collapse in the set; local ids are accepted here and mapped only when the set is
     * drained.
     */
    public void forceUpdateOnNextSync(String id) {
        synchronized (forceUpdateIds) {
            forceUpdateIds.add(id);
        }
    }

    @Override
    public boolean supportsImages() {
        return false;
    }

    @NonNull
    @Override
    public BaseRequest<Challenge> create(@NonNull Challenge item) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Nullable
    @Override
    public Challenge createBlocking(@NonNull Challenge item) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createBlocking() is not available for this repository");
        throw new UnsupportedOperationException("createBlocking() is not available for this repository");
    }

    @Override
    public boolean allowEmptyIdListFromServer() {
        return true;
    }

    @NonNull
    @Override
    public BaseRequest<Challenge> update(@NonNull Challenge item) {
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not available for this repository");
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Nullable
    @Override
    public Challenge updateBlocking(@NonNull Challenge item) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Nullable
    @WorkerThread
    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String localId, @Nullable List<ObjectNode> syncPatches) {
        return null;
    }

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        return true;
    }

    @Nullable
    @Override
    public SyncData<ResultObject> updateObjectOnServer(String localId, ObjectNode newObject, List<SyncPatch> contentDiff, String lastModifiedAt) {
        Challenge object = getDbJson().fromJson(newObject, Challenge.class);
        // Objects that fail the syncability check report CONTINUE_WITH_OBJECT_ERROR with no
        // result.
        if (!SyncUtils.isSyncable(object)) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + localId +
                                                          "): challenge is not valid: " + newObject.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        // participant is dereferenced without a null check, so a syncable challenge must carry
        // one.
        ChallengeParticipant participant = object.getChallengeParticipant();
        // With nothing newly achieved there is nothing to upload, so the stored object is returned
        // as a result with no error rather than as a failure.
        if (participant.getProgress() == null || participant.getProgress().getNewlyAchieved() == null ||
            participant.getProgress().getNewlyAchieved().isEmpty()) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + localId +
                                                          "): challenge failed because it has no newlyAchieved: " + newObject.toString());
            return new SyncData<>(new ResultObject(localId, getDbJson().asJson(object), getDbJson().asSnippetJson(object),
                SyncUtils.getMetaLastModifiedAt(object)), null);
        }
        // Converts the list of ChallengeNewlyAchieved into the JSON array sent as the progress
        // body for this participant id.
        ArrayNode elevationPatchJson = ObjectMappers.getSharedValidatingMapper()
            .convertValue(participant.getProgress().getNewlyAchieved(), ArrayNode.class);
        CommunityResultCompat updateChallengeResult = CommunityResultCompat.fromRequestSync(
            getOA().communityX().synchronization().updatePoiChallengeProgress(participant.getId(), elevationPatchJson));

        if (updateChallengeResult != null &&
            updateChallengeResult.getData() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + localId +
                                                          "): challenge successfully updated");
            // The participant returned by the server replaces the local one and localId is cleared
            // in the JSON; the ResultObject still reports the passed localId.
            object = object.newBuilder()
                .challengeParticipant((ChallengeParticipant) updateChallengeResult.getData())
                .set("localId", null)
                .build();

            return new SyncData<>(new ResultObject(localId, getDbJson().asJson(object), getDbJson().asSnippetJson(object),
                SyncUtils.getMetaLastModifiedAt(object)), null);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + localId +
                                                          "): " + "challenge update failed");
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + localId +
                                                          "): failed to upload: " + elevationPatchJson.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
    }

    @Nullable
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode newObject, @NonNull String lastModifiedAt) {
        String id = newObject.path("id").asText(null);
        if (id == null) {
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        CommunityResultCompat<Challenge> signupChallengeResult =
            CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().signupChallenge(id));

        // Success needs data and no error; the cached CHALLENGES recommendation ids are
        // invalidated before the result is returned, keyed by the backend id and stamped with the
        // passed lastModifiedAt.
        if (signupChallengeResult != null &&
            signupChallengeResult.getData() != null &&
            signupChallengeResult.getError() == null) {
            invalidateCachedObjects();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer()" +
                                                          ": successfully created/signed up for challenge " + id);
            return new SyncData<>(new ResultObject(
                id, getDbJson().asJson(signupChallengeResult.getData()),
                getDbJson().asSnippetJson(signupChallengeResult.getData()), lastModifiedAt),
                null);
        } else if (signupChallengeResult != null && signupChallengeResult.getError() != null &&
                   signupChallengeResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer()" + ": error NOT_LOGGED_IN (id = " + id + ")");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer()" + ": error UNKNOWN_ERROR -> continue (id = " + id + ")");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Nullable
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @Nullable ObjectNode deleteObject) {
        CommunityResultCompat deleteChallengeResult =
            CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().leaveChallenge(id));

        if (deleteChallengeResult != null &&
            deleteChallengeResult.getData() != null &&
            deleteChallengeResult.getError() == null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" +
                                                          id + "): " + "successfully deleted/left challenge");
            invalidateCachedObjects();
            return new SyncData<>(new DeleteResultObject(id, null), null);
        } else if (deleteChallengeResult != null && deleteChallengeResult.getError() != null &&
                   deleteChallengeResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" +
                                                          id + "): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" +
                                                          id + "): error UNKNOWN_ERROR -> continue");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Runs the invalidation through sync(), blocking the calling thread until it completes, so
     * cached recommendation ids of type CHALLENGES are not reused after a sign-up or leave.
     */
    private void invalidateCachedObjects() {
        getOA().communityX()
            .synchronization()
            .invalidateCachedUserRecommendationIds(
                UserRecommendationsQuery.builder()
                    .type(UserRecommendationsQuery.Type.CHALLENGES)
                    .build()
            )
            .sync();
    }

    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        Map<String, MergeStrategy> mergeStrategies = new LinkedHashMap<>();
        mergeStrategies.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
        mergeStrategies.put("labels", MergeStrategy.SET_MERGE);
        mergeStrategies.put("profileBadges", MergeStrategy.SET_MERGE);
        mergeStrategies.put("regions", MergeStrategy.SET_MERGE);
        return mergeStrategies;
    }

    /**
     * Force-update ids are drained before the request is sent; when the request fails they are put
     * back for the following sync.
     */
    @Nullable
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // Drained before the request, so ids queued while it runs stay in the field for the
        // following sync.
        Set<String> forceUpdateIds = extractForceUpdateIds();
        CommunityResultCompat<IdListAnswer> fetchedIds =
            CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadChallengeIds());
        if (fetchedIds != null && fetchedIds.getData() != null) {
            List<ResultIdObject> ids = new ArrayList<>();
            List<IdObject> idList = fetchedIds.getData().getContents();
            for (IdObject idObject : idList) {
                String timestamp = SyncUtils.getLastModifiedAt(idObject);
                // A null timestamp becomes the fixed string missing_timestamp, so each
                // ResultIdObject carries a non-null value.
                if (timestamp == null) {
                    timestamp = "missing_timestamp";
                }
                // Example: drained ids {a, c} and server ids [a, b] give a flagged and b
                // unflagged; c is not put back on success, so its flag is gone.
                ids.add(new ResultIdObject(idObject.getId(), timestamp, forceUpdateIds.contains(idObject.getId())));
            }
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + ids.size()
                                                          + " ids (ids = " + convertIdList(ids) + ")");
            return new SyncData<>(ids, null);
        } else if (fetchedIds != null && fetchedIds.getError() != null &&
                   fetchedIds.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            // The local variable shadows the field, hence this.forceUpdateIds; the ids return in
            // their mapped backend form.
            synchronized (this.forceUpdateIds) {
                this.forceUpdateIds.addAll(forceUpdateIds);
            }
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
            synchronized (this.forceUpdateIds) {
                this.forceUpdateIds.addAll(forceUpdateIds);
            }
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Nullable
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        CommunityResultCompat<List<Challenge>> fetchedChallenges =
            CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadChallenges(ids));
        if (fetchedChallenges != null && fetchedChallenges.getData() != null) {
            List<ResultObject> list = new ArrayList<>();
            List<Challenge> challengeList = fetchedChallenges.getData();
            for (Challenge challenge : challengeList) {
                list.add(new ResultObject(challenge.getId(), getDbJson().asJson(challenge),
                    getDbJson().asSnippetJson(challenge), SyncUtils.getMetaLastModifiedAt(challenge)));
            }
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + list.size()
                                                          + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(list, null);
        } else if (fetchedChallenges != null && fetchedChallenges.getError() != null &&
                   fetchedChallenges.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids = " +
                                                          Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR " +
                                                          "(ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    @NonNull
    public Class<Challenge> getObjectClass() {
        return Challenge.class;
    }

    @Nullable
    @Override
    public Challenge newItem(@Nullable Bundle options) {
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    /**
     * Answers with a null list, without any request, when the snippet has no backend id, has only
     * a local id, or is not valid; otherwise asks the community challenges API by backend id.
     */
    public BaseRequest<List<Challenge>> findRelatedChallenges(OoiSnippet snippet, CachingOptions cachingOptions) {
        String backendId = SyncUtils.getBackendId(snippet);
        if (backendId == null || SyncUtils.isLocalId(backendId) || !snippet.isValid()) {
            return new ResultRequest<>((List<Challenge>) null);
        }
        return getOA().community().challenges().findRelatedChallenges(backendId, cachingOptions);
    }

    /**
     * Same as the two-argument form with null caching options.
     */
    public PageableRequest<ChallengeSnippet> loadChallengeSnippets(@NonNull ChallengesRepositoryQuery query) {
        return loadChallengeSnippets(query, null);
    }

    /**
     * Two-step paging: for each offset and count, loadIds with query.newBlockQuery yields a block
     * of ids, then the content service turns that block into snippets; query.mCount is the count
     * given to the pager.
     */
    public PageableRequest<ChallengeSnippet> loadChallengeSnippets(@NonNull ChallengesRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            blockIds -> getOA().contents().loadChallengeSnippets(blockIds, cachingOptions),
            (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions)
        );
    }


    public PageableRequest<Challenge> loadChallenges(@NonNull ChallengesRepositoryQuery query) {
        return loadChallenges(query, null);
    }

    /**
     * Same paging as loadChallengeSnippets, but each id block resolves to full Challenge objects.
     */
    public PageableRequest<Challenge> loadChallenges(@NonNull ChallengesRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            blockIds -> getOA().contents().loadChallenges(blockIds, cachingOptions),
            (offset, count) -> loadIds(query.newBlockQuery(offset, count), cachingOptions)
        );
    }


    /**
     * <p>Leave a challenge.</p>
     *
     * @param challenge the challenge to leave
     * @return a request with a boolean (true = success, false = failed)
     * @see #signup(ChallengeSnippet)
     */
    public BaseRequest<Boolean> leave(@NonNull Challenge challenge) {
        // Delegates to the inherited delete and maps a non-null challenge to true; if delete gives
        // no request, the answer is false at once.
        BaseRequest<Challenge> request = delete(challenge);
        if (request != null)
            return new ChainedOptionalRequest<Challenge, Boolean>(request) {
                @Override
                public BaseRequest<Boolean> with(@Nullable Challenge result) {
                    return new ResultRequest<>(result != null);
                }
            };

        return new ResultRequest<>(false);
    }

    /**
     * <p>Sign up for a challenge.</p>
     * <p>After signup successfully, you'll find the challenge in your sync repository.</p>
     *
     * @param challengeSnippet the challenge to sign up for
     * @return a request with a boolean (true = success, false = failed)
     */
    public BaseRequest<Boolean> signup(@NonNull ChallengeSnippet challengeSnippet) {
        // Rejects snippets without a usable backend id before any load is made.
        String backendId = SyncUtils.getBackendId(challengeSnippet);
        if (backendId == null || SyncUtils.isLocalId(backendId) || !challengeSnippet.isValid()) {
            return new ResultRequest<>(false);
        }
        // Loads the full challenge by the snippet's id and chains into signup(Challenge); a null
        // load result yields false.
        BaseRequest<Challenge> loadChallengeRequest = getOA().contents().loadChallenge(challengeSnippet.getId());
        if (loadChallengeRequest == null) {
            return new ResultRequest<>(false);
        }
        return new ChainedOptionalRequest<Challenge, Boolean>(loadChallengeRequest) {
            @NonNull
            @Override
            public BaseRequest<Boolean> with(@Nullable Challenge challenge) {
                if (challenge != null) {
                    return signup(challenge);
                } else {
                    return new ResultRequest<>(false);
                }
            }
        };
    }

    /**
     * <p>Sign up for a challenge.</p>
     * <p>After signup successfully, you'll find the challenge in your sync repository.</p>
     *
     * @param challenge the challenge to sign up for
     * @return a request with a boolean (true = success, false = failed)
     */
    public BaseRequest<Boolean> signup(@NonNull Challenge challenge) {
        String backendId = SyncUtils.getBackendId(challenge);
        if (backendId == null || SyncUtils.isLocalId(backendId) || !challenge.isValid()) {
            return new ResultRequest<>(false);
        }

        // A fresh local id is generated on each call; the copy keeps the backend id as id and gets
        // a new participant holding the challenge id, the goal and the current time as sign-up
        // time.
        String localId = SyncEngine.generateId(getType());
        Challenge challengeWithIds = challenge.newBuilder()
            .id(backendId)
            .set("localId", localId)
            .challengeParticipant(
                ChallengeParticipant.builder()
                    .challengeId(backendId)
                    .goal(challenge.getGoal())
                    .signupDateTime(TimestampUtils.iso8601Timestamp())
                    .build())
            .build();

        getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": Signing-up for Challenge with Backend-ID " +
                                                      backendId + " (Local-ID " + localId + ")");

        BaseRequest<Challenge> request = getOA().util().block(() -> {
            // Runs inside the block, so the check and the create happen when the request executes,
            // not when signup is called; a challenge already stored under this backend id yields
            // null, which becomes false.
            if (getSyncEngine().containsBackendId(backendId)) {
                // If we have a Backend-Id, then we have this challenge already in our database
                return null;
            }
            String timestamp = TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1));
            // Stored as full and snippet JSON; the stored "id" is the backend id that
            // createObjectOnServer reads.
            ObjectNode object = getSyncEngine()
                .create(null, getDbJson().asJson(challengeWithIds), getDbJson().asSnippetJson(challengeWithIds), timestamp);
            // On success the cached id list is refreshed and a create broadcast carries both ids
            // before the stored JSON is read back as a Challenge.
            if (object != null) {
                refreshCachedIds();
                sendCreateBroadcast(localId, backendId);
                return getDbJson().fromJson(object, Challenge.class);
            }
            return null;
        });

        // Yields true only when the block returned a stored challenge.
        return new TransformOptionalRequest<Challenge, Boolean>(request) {
            @Override
            public Boolean to(@Nullable Challenge result) {
                return result != null;
            }
        };
    }

    /**
     * Check in for challenges and points of interest.
     *
     * @param challengesWithPois All challenges with the used POIs
     * @param location           The current location as {@link ApiLocation}
     * @return A request with the first updated {@link Challenge} on success
     */
    public static BaseRequest<Challenge> checkinPois(@NonNull ChallengesRepository repository, @NonNull List<Pair<Challenge, List<OoiSnippet>>> challengesWithPois,
                                                     @NonNull ApiLocation location) {
        // Static entry that forwards to the instance's private poiCheckin; tryPoiCheckin calls it
        // with ChallengesRepository.this from inside its chained request.
        return repository.poiCheckin(challengesWithPois, location);
    }

    /**
     * Check in for Challenges by POIs.
     *
     * @param challengesByPois All Challenges, each paired with the POIs used for it.
     * @param location         The current location as {@link ApiLocation}
     * @return A request with the first updated {@link Challenge} on success
     */
    @NonNull
    public BaseRequest<Challenge> tryPoiCheckin(@NonNull List<Pair<Challenge, List<OoiSnippet>>> challengesByPois,
                                                @NonNull ApiLocation location) {
        // A null or empty list gives a request carrying NoResultException instead of a result.
        if (challengesByPois == null || challengesByPois.isEmpty()) {
            return new ResultRequest<>(new NoResultException("tryPoiCheckin: challengePoisPairs are empty or null"));
        }

        // Only valid challenges with a real backend id are collected for the lookup; the same
        // filter is repeated below so both passes agree.
        List<String> remoteIds = new ArrayList<>();
        for (Pair<Challenge, List<OoiSnippet>> challengeListPair : challengesByPois) {
            String remoteId = SyncUtils.getBackendId(challengeListPair.first);
            if (remoteId == null || SyncUtils.isLocalId(remoteId) || !challengeListPair.first.isValid()) {
                continue;
            }
            remoteIds.add(remoteId);
        }

        // Backend ids are mapped to local ids inside a block, so the store is read when the
        // request runs.
        BaseRequest<Map<String, String>> remoteIdsMapToLocalIdsRequest =
            getOA().util().block(() -> getSyncEngine().mapBackendIdsToLocalIds(remoteIds));

        return new ChainedRequest<Map<String, String>, Challenge>(remoteIdsMapToLocalIdsRequest) {
            @NonNull
            @Override
            public BaseRequest<Challenge> with(@Nullable Map<String, String> result) {
                // Example: A has a local id, B only a backend id known to the store, C a backend
                // id with no stored entry; the list becomes A unchanged plus B rebuilt with its
                // local id, and C is dropped, since poiCheckin updates by local id.
                List<Pair<Challenge, List<OoiSnippet>>> finalChallengesWithPois = new ArrayList<>();
                for (Pair<Challenge, List<OoiSnippet>> challengeListPair : challengesByPois) {
                    String remoteId = SyncUtils.getBackendId(challengeListPair.first);
                    if (remoteId == null || SyncUtils.isLocalId(remoteId) || !challengeListPair.first.isValid()) {
                        continue;
                    }
                    String localId = SyncUtils.getLocalId(challengeListPair.first);
                    if (localId != null) {
                        finalChallengesWithPois.add(new Pair<>(challengeListPair.first, challengeListPair.second));
                    } else {
                        localId = result.get(remoteId);
                        if (localId != null) {
                            Challenge webChallenge = challengeListPair.first.newBuilder()
                                .id(remoteId)
                                .set("localId", localId)
                                .build();
                            finalChallengesWithPois.add(new Pair<>(webChallenge, challengeListPair.second));
                        }
                    }
                }

                return ChallengesRepository.checkinPois(ChallengesRepository.this, finalChallengesWithPois, location);
            }
        };
    }


    /**
     * For each challenge, every POI becomes a newlyAchieved entry with the same visited location
     * given as location; invalid entries are dropped, and a challenge with none left is
     * skipped. The challenge's lastModifiedAt is set to now and the entries are appended to its
     * progress, then stored locally; the upload follows later in updateObjectOnServer. Each
     * challenge must have meta, a timestamp, a participant and progress, because the builders
     * chain through them without null checks.
     */
    @NonNull
    private BaseRequest<Challenge> poiCheckin(@NonNull List<Pair<Challenge, List<OoiSnippet>>> challengesWithPois,
                                              @NonNull ApiLocation location) {
        List<BaseRequest<Challenge>> requests = new ArrayList<>();
        for (Pair<Challenge, List<OoiSnippet>> challengeToPoiPair : challengesWithPois) {
            List<ChallengeNewlyAchieved> newlyAchieved = new ArrayList<>();
            // Each achievement uses the POI's id and the raw value of its type, with the same
            // location for all.
            for (OoiSnippet poi : challengeToPoiPair.second) {
                ChallengeNewlyAchieved achievement = ChallengeNewlyAchieved.builder()
                    .id(poi.getId())
                    .type(poi.getType().mRawValue)
                    .visitedLocation(location)
                    .build();
                if (achievement.isValid()) {
                    newlyAchieved.add(achievement);
                }
            }
            if (newlyAchieved.isEmpty()) {
                continue;
            }

            Challenge updatedChallenge = challengeToPoiPair.first.newBuilder()
                .meta(challengeToPoiPair.first.getMeta().newBuilder()
                    .timestamp(challengeToPoiPair.first.getMeta().getTimestamp().newBuilder()
                        .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                        .build())
                    .build())
                .challengeParticipant(challengeToPoiPair.first.getChallengeParticipant().newBuilder()
                    .progress(
                        challengeToPoiPair.first.getChallengeParticipant().getProgress().newBuilder()
                            .addToNewlyAchieved(newlyAchieved)
                            .build())
                    .build())
                .build();

            // Writes to the local store by local id, so the challenge must already carry one; when
            // a stored result comes back, an update broadcast with both ids follows.
            BaseRequest<Challenge> updateChallengeRequest = getOA().util().block(() -> {
                ObjectNode updatedNode = getSyncEngine()
                    .update(SyncUtils.getLocalId(updatedChallenge),
                        getDbJson().asJson(updatedChallenge),
                        getDbJson().asSnippetJson(updatedChallenge));
                Challenge updatedPoi = updatedNode != null ?
                    getDbJson().fromJson(updatedNode, Challenge.class) :
                    null;
                if (updatedPoi != null) {
                    sendUpdateBroadcast(SyncUtils.getLocalId(updatedPoi), SyncUtils.getBackendId(updatedPoi));
                }
                return updatedPoi;
            });

            requests.add(updateChallengeRequest);
        }

        // Combines the per-challenge requests into one list request; challenges skipped above add
        // none.
        BaseRequest<List<Challenge>> poiCheckinRequest = getOA().util().iterativeResults(requests);

        // Returns only the first updated challenge, or null when the list is null or empty.
        return new TransformOptionalRequest<List<Challenge>, Challenge>(poiCheckinRequest) {
            @Override
            public Challenge to(@Nullable List<Challenge> result) {
                return result != null && result.size() > 0 ?
                    result.get(0) :
                    null;
            }
        };
    }
}

/*
 * Keeps team activities in a local store and syncs them with the community backend. createBlocking
 * and updateBlocking stamp ISO-8601 timestamps and write through the sync engine. The engine later
 * calls createObjectOnServer, updateObjectOnServer, deleteObjectOnServer, fetchAllIds and
 * fetchObjectsFromServer, and each returns a SyncData holding either a result or a SyncError.
 * Participation actions are deferred: accept, invite, join, leave, reject and request map local
 * ids to backend ids, enqueue a FIFO entry tagged BEFORE, and request a user-triggered sync.
 * handleQueue then replays each entry by its action string against the synchronization API. Paged
 * loading first fetches an id block per page through loadIds, then loads full objects or snippets
 * for those ids.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.TeamActivitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * A local repository for {@link TeamActivity} data.
 */
public class TeamActivitiesRepository
        extends Repository<TeamActivity> {

    /**
     * Bundle key read by newItem for the initial title; with no bundle, or no value under this
     * key, the new item has a null title.
     */
    public static final String ARG_TITLE = "title";

    /**
     * Key in queued parameters for a JSON array of backend user ids; invite always writes it, and
     * handleQueue reads it for INVITE and, only when present as an array, for JOIN and REJECT.
     */
    private static final String PARTICIPANT_ID = "participant_id";

    /**
     * Key in queued parameters for the backend team activity id; every queuing method writes it,
     * and every handleQueue branch reads it with object.get(...).textValue(), so each queued entry
     * is expected to carry it.
     */
    private static final String TEAM_ACTIVITY_ID = "team_activity_id";

    /**
     * Participate actions
     */
    public enum ParticipantAction {
        /**
         * The raw strings are stored as the action name of queued entries and matched back by
         * from() in handleQueue, so an entry queued under one string is only handled while some
         * constant still carries exactly that string.
         */
        ACCEPT("accept"),
        INVITE("invite"),
        JOIN("join"),
        LEAVE("leave"),
        REJECT("reject"),
        REMOVE("remove"),
        REQUEST("request");

        /**
         * Action name written into FifoQueueObject and compared in from(); the comparison is exact
         * and case-sensitive.
         */
        public final String mRawValue;

        ParticipantAction(@NonNull String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose raw value
         * equals the argument; "Join" or any unknown string yields null, which makes handleQueue
         * skip the batch without reporting an error.
         */
        @Nullable
        public static ParticipantAction from(@NonNull String rawValue) {
            for (ParticipantAction action : values()) {
                if (action.mRawValue.equals(rawValue)) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * Registers this repository under Type.TEAM_ACTIVITIES, the same type passed to requestSync by
     * the queuing methods and to SyncEngine.generateId in newItem.
     */
    public TeamActivitiesRepository(@NonNull OAX oa, @NonNull Logger rootLogger) {
        super(oa, Type.TEAM_ACTIVITIES, rootLogger);
    }

    /**
     * Per-field merge rules handed to the sync engine: images merge as arrays of id objects,
     * labels and participants as sets; fields not listed here get no entry.
     */
    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // LinkedHashMap keeps the insertion order of the three entries for whoever iterates the
        // map.
        Map<String, MergeStrategy> strategies = new LinkedHashMap<>();
        strategies.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
        strategies.put("labels", MergeStrategy.SET_MERGE);
        strategies.put("participants", MergeStrategy.SET_MERGE);

        return strategies;
    }

    /**
     * Maps the result of a queued participation request to a {@link SyncError}, or null on success.
     */
    @Nullable
    private SyncError mapResultToSyncError(@Nullable CommunityResultCompat<Unit> result) {
        // A null result means the blocking request produced nothing at all, which is reported as a
        // network error; handleQueue passes null here when the batch was empty, so an empty batch
        // also ends as NETWORK_ERROR.
        if (result == null) {
            return SyncError.NETWORK_ERROR;
        }
        // Not-logged-in is checked before the success test so a session problem is reported as
        // such rather than as a queue failure.
        if (result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            return SyncError.NOT_LOGGED_IN;
        }
        // Success needs both no error and non-null data; the data is Unit, so only its presence
        // matters.
        if (result.getError() == null && result.getData() != null) {
            return null;
        }
        // Any other outcome, such as an error other than NOT_LOGGED_IN, or no error but null data,
        // becomes this code.
        return SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY;
    }

    /**
     * Queues the "accept" participation action for the given team activity and requests a user triggered sync.
     *
     * @param teamActivityId a unique team activity identifier or local identifier of the invitation to accept
     */
    @NonNull
    public BaseRequest<Unit> accept(@NonNull String teamActivityId) {
        // The work runs inside util().block and the returned request carries Unit; it carries no
        // sign of whether anything was queued.
        return getOA().util().block(() -> {
            final List<FifoQueueObject> queueObjects = new ArrayList<>();

            // The single id may be local or backend; if mapping returns null or anything other
            // than exactly one id, nothing is queued and no sync is requested.
            final List<String> mappedTeamActivityIds =
                    RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(teamActivityId));
            if (mappedTeamActivityIds != null && mappedTeamActivityIds.size() == 1) {
                ObjectNode parameters = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                parameters.put(TEAM_ACTIVITY_ID, mappedTeamActivityIds.get(0));

                // The queued entry carries only the team activity id, so handleQueue calls
                // acceptInvitationToTeamActivity for it.
                queueObjects.add(new FifoQueueObject(ParticipantAction.ACCEPT.mRawValue, SyncEngineQueueStore.Tag.BEFORE, parameters));
                if (!queueObjects.isEmpty()) {
                    getSyncEngine().addObjectsToQueue(queueObjects);
                }
                // Sync is requested after enqueuing, so the run it triggers can find the new entry
                // in the queue.
                RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Repository.Type.TEAM_ACTIVITIES);
            }
        });
    }

    /**
     * Deletes the given {@link TeamActivity}.
     *
     * @param teamActivity the {@link TeamActivity}
     * @return a request that answers with true if the delete action is successful, false otherwise
     */
    @Nullable
    public BaseRequest<Boolean> cancel(@NonNull TeamActivity teamActivity) {
        // Deletes through the inherited delete and converts its answer into a boolean.
        final BaseRequest<TeamActivity> request = delete(teamActivity);
        if (request != null) {
            // Chains on the delete request so the boolean is computed only once the deleted object
            // (or null) is known.
            return new ChainedOptionalRequest<TeamActivity, Boolean>(request) {
                @Nullable
                @Override
                public BaseRequest<Boolean> with(@Nullable TeamActivity data) {
                    // True exactly when delete answered with a non-null TeamActivity; a null
                    // answer becomes false.
                    return new ResultRequest<>(data != null);
                }
            };
        }

        // When delete returns no request at all, the caller still gets a request, answering false.
        return new ResultRequest<>(false);
    }

    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode object, @NonNull String tempLocalId) {
        // Rebuilds the typed object from the stored JSON so the validity and author checks and the
        // builders can run on it.
        final TeamActivity teamActivity = getDbJson().fromJson(object, TeamActivity.class);
        // Objects that fail SyncUtils.isSyncable are not uploaded; the engine gets
        // CONTINUE_WITH_OBJECT_ERROR and a log entry with the raw JSON.
        if (!SyncUtils.isSyncable(teamActivity)) {
            getSyncLogger().e(getClass().getSimpleName(),
                                  "createObjectOnServer(): TeamActivity is not valid: " + object.toString());

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // check if the local user id is the author or now with empty id, otherwise remove the object
        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        // Upload proceeds only when the local user is the author or the author is empty; any other
        // author yields CONTINUE_BUT_REMOVE_OBJECT.
        if (!repositoryManager.getUserProfile().isLocalUserObject(teamActivity) &&
                !repositoryManager.utils().hasEmptyAuthor(teamActivity)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier +
                    ": createObjectOnServer(id=" + SyncUtils.getLocalId(teamActivity) + "): removing object because it has" +
                    "an invalid author set" + object.toString());

            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        // The helper supplies the primary image for the upload payload and later rebuilds it for
        // the stored result; it is created before the id mapping, so it exists even when the
        // upload is skipped.
        final ImageUploadHelper helper = ImageUploadHelper.createBlocking(getOA().getContext(), teamActivity);

        // Starts from the existing meta when present so its other fields are kept, and records the
        // local id as externalInfo; updateObjectOnServer later clears externalInfo again.
        Meta.Builder metaBuilder = teamActivity.getMeta() != null ? teamActivity.getMeta().newBuilder() : Meta.builder();
        Meta meta = metaBuilder
                .externalInfo(IdObject.builder()
                        .id(SyncUtils.getLocalId(teamActivity))
                        .build())
                .build();

        // The target content may still hold a local id; the backend needs its backend id, so the
        // upload only proceeds when mapping yields exactly one id.
        final List<String> mappedContentIds =
                RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(teamActivity.getTargetContent().getId()));
        if (mappedContentIds != null && mappedContentIds.size() == 1) {
            // Same related object as before, with only its id swapped for the mapped backend id.
            RelatedOoi relatedOoi = teamActivity.getTargetContent().newBuilder().id(mappedContentIds.get(0)).build();

            // Upload JSON is built from a copy of the local object with the overrides described
            // inline; the local object is left unchanged.
            ObjectNode uploadJson = SyncUtils.asUploadJson(teamActivity.newBuilder()
                    .id(null) // set id to null, so it is properly updated on success
                    .set("localId", null) // prevent storing the localId field in the backend
                    .primaryImage(helper.getUploadPrimaryImage()) // with nulled images this can be null too
                    .targetContent(relatedOoi)
                    .meta(meta)
                    .build());

            // fromRequestSync waits for the create call; a null return falls through to the
            // NETWORK_ERROR at the end of the method.
            final CommunityResultCompat<SyncAnswer<TeamActivity>> result =
                    CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                            .createTeamActivity(uploadJson));
            // Counts as success only when the answer carries the created object, not merely an
            // answer.
            if (result != null &&
                    result.getData() != null &&
                    result.getData().getObject() != null) {
                getSyncLogger().d(getClass().getSimpleName(), "createObjectOnServer(): successfully created");

                // The server's copy is kept, but its primary image is replaced by one the helper
                // builds from the local object, so the stored result keeps the local image state.
                final TeamActivity createdTeamActivity = result.getData().getObject().newBuilder()
                        .primaryImage(helper.createResultPrimaryImage(teamActivity))
                        .build();

                // The result carries the backend id, full JSON, snippet JSON and the meta
                // lastModifiedAt of the created object, which the engine stores in place of the
                // temporary local record.
                return new SyncData<>(
                        new ResultObject(createdTeamActivity.getId(),
                                getDbJson().asJson(createdTeamActivity),
                                getDbJson().asSnippetJson(createdTeamActivity),
                                SyncUtils.getMetaLastModifiedAt(createdTeamActivity)), null);
            } else {

                // handle session errors
                if (result != null && result.getError() != null) {
                    // Any error on the result is reported here: NOT_LOGGED_IN keeps its meaning
                    // and every other error becomes UNKNOWN_ERROR, and the payload is logged with
                    // it.
                    final SyncError syncError;
                    if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                        syncError = SyncError.NOT_LOGGED_IN;
                    } else {
                        syncError = SyncError.UNKNOWN_ERROR;
                    }
                    getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): session error: " + syncError.name());
                    getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + uploadJson);

                    return new SyncData<>(null, syncError);
                }

                // handle api errors
                if (result != null &&
                        result.getData() != null && result.getData().getErrors() != null) {

                    // Reached when the answer has no object but lists API errors; they are logged
                    // as an array and reported as CREATE_OR_UPDATE_ON_SERVER_FAILED.
                    getSyncLogger().e(getClass().getSimpleName(),
                            "createObjectOnServer(): api error: " +
                                    Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[]{})));
                    getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + uploadJson);

                    return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
                }

            }

        } else {
            // Target content could not be mapped to exactly one backend id, so nothing is sent and
            // the object is reported with CONTINUE_WITH_OBJECT_ERROR.
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": createObjectOnServer(): related ooi is not synced yet - skipping teamActivity upload");

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Reached when the result is null, or when data exists without an object and without an
        // error list; both are reported as a network error.
        getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): network error: " + SyncError.NETWORK_ERROR.name());

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String objectId, @NonNull ObjectNode object) {
        // Deletes by the given id; the stored object is not consulted.
        final CommunityResultCompat<?> result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                .deleteTeamActivity(objectId));
        // Any non-null data counts as success, whatever it holds; the DeleteResultObject then
        // carries only the id.
        if (result != null &&
                result.getData() != null) {
            getSyncLogger().d(getClass().getSimpleName(), "deleteObjectOnServer(): successfully deleted " + objectId);
            return new SyncData<>(new DeleteResultObject(objectId, null), null);
        } else {
            // Only NOT_LOGGED_IN is singled out; every other error, and a null result, falls
            // through to NETWORK_ERROR.
            if (result != null && result.getError() != null) {
                if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {

                    getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error " + SyncError.NOT_LOGGED_IN.name());
                    return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
                }
            }
        }

        getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error " + SyncError.NETWORK_ERROR.name());

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // Loads the backend's full id list, each entry with timestamp information, in a single
        // call.
        final CommunityResultCompat<IdListAnswer> result =
                CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadTeamActivityIds());
        if (result != null &&
                result.getData() != null) {

            final IdListAnswer answer = result.getData();

            final List<ResultIdObject> resultObjects = new ArrayList<>();

            // Entries are appended in the order the answer lists them.
            for (IdObject teamActivity : answer.getContents()) {

                // A missing timestamp is replaced by the fixed string "missing_timestamp", so
                // every ResultIdObject carries a non-null value.
                final String lastModifiedAt = SyncUtils.getLastModifiedAt(teamActivity);

                resultObjects.add(new ResultIdObject(teamActivity.getId(),
                        lastModifiedAt != null ? lastModifiedAt : "missing_timestamp"));
            }

            getSyncLogger().d(getClass().getSimpleName(), "fetchAllIds(): loaded " + resultObjects.size() + " ids");

            return new SyncData<>(resultObjects, null);
        } else {
            // As in the other fetches, only a not-logged-in error is kept distinct; every other
            // failure is reported as NETWORK_ERROR.
            if (result != null && result.getError() != null) {
                if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {

                    getSyncLogger().e(getClass().getSimpleName(), "fetchAllIds(): error " + SyncError.NOT_LOGGED_IN.name());
                    return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
                }
            }
        }

        getSyncLogger().e(getClass().getSimpleName(), "fetchAllIds(): error " + SyncError.NETWORK_ERROR.name());

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> objectIds) {
        // Loads all requested ids in one call; the returned list may hold fewer objects than ids
        // were asked for, and each is converted as it comes.
        final CommunityResultCompat<List<TeamActivity>> result =
                CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadTeamActivities(objectIds));
        if (result != null &&
                result.getData() != null) {

            final List<TeamActivity> teamActivities = result.getData();

            List<ResultObject> resultObjects = new ArrayList<>();

            for (TeamActivity ooi : teamActivities) {
                // Same four parts as a successful create: backend id, full JSON, snippet JSON and
                // the meta lastModifiedAt.
                resultObjects.add(new ResultObject(ooi.getId(),
                        getDbJson().asJson(ooi),
                        getDbJson().asSnippetJson(ooi),
                        SyncUtils.getMetaLastModifiedAt(ooi)));
            }

            getSyncLogger().d(getClass().getSimpleName(), "fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids");

            return new SyncData<>(resultObjects, null);
        } else {
            // Failure handling matches fetchAllIds: not-logged-in is reported as such, everything
            // else as NETWORK_ERROR.
            if (result != null && result.getError() != null) {
                if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {

                    getSyncLogger().e(getClass().getSimpleName(), "fetchObjectsFromServer(): error " + SyncError.NOT_LOGGED_IN.name());
                    return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
                }
            }
        }

        getSyncLogger().e(getClass().getSimpleName(), "fetchObjectsFromServer(): error " + SyncError.NETWORK_ERROR.name());

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public Class<TeamActivity> getObjectClass() {
        // Type used by the base class and by getDbJson().fromJson calls to read stored JSON.
        return TeamActivity.class;
    }

    @Nullable
    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag queueTag, @NonNull String action, @NonNull List<ObjectNode> objects) {
        // Actions this enum does not know leave the batch unhandled and report no error.
        final ParticipantAction participantAction = ParticipantAction.from(action);
        // Each loop assignment replaces the previous value, so only the outcome of the last entry
        // in the batch reaches mapResultToSyncError; with an empty batch it stays null and becomes
        // NETWORK_ERROR.
        CommunityResultCompat<Unit> result = null;
        if (participantAction == null) {
            return null;
        }

        switch (participantAction) {
            case JOIN:
                for (ObjectNode object : objects) {
                    // Each queued entry names its team activity by backend id, as written by
                    // join().
                    final String teamActivityId = object.get(TEAM_ACTIVITY_ID).textValue();

                    // if participant ids are given, it accepts their join requests
                    final JsonNode jsonNodePath = object.path(PARTICIPANT_ID);
                    // path() returns a missing node for an absent key, so isArray() is false and a
                    // plain join is sent; with a participant_id array the join requests of those
                    // users are accepted instead.
                    if (jsonNodePath.isArray()) {
                        // convert ArrayNode to List<String>
                        ObjectMapper mapper = new ObjectMapper();
                        final List<String> participantIds;
                        try {
                            // Converts the JSON array node into a List<String>; for example
                            // ["u1","u2"] gives a two-element list in the same order.
                            participantIds = mapper.readerFor(new TypeReference<List<String>>() {})
                                    .readValue(jsonNodePath);

                            result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                                    .acceptJoinRequestToTeamActivity(teamActivityId, participantIds));
                        } catch (IOException e) {
                            // A conversion failure stops the whole batch right away and reports no
                            // error, so later entries are not sent.
                            e.printStackTrace();
                            return null;
                        }
                    } else {
                        // No participant array: the current user joins the team activity.
                        result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                                .joinTeamActivity(teamActivityId));
                    }
                }
                break;
            case LEAVE:
                for (ObjectNode object : objects) {
                    // Leave needs only the team activity id; participant data, if any, is ignored.
                    final String teamActivityId = object.get(TEAM_ACTIVITY_ID).textValue();
                    result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                            .leaveTeamActivity(teamActivityId));
                }
                break;
            case ACCEPT:
                for (ObjectNode object : objects) {
                    // Accept here means accepting an invitation for the current user; accepting
                    // other users' join requests goes through the JOIN branch with participant
                    // ids.
                    final String teamActivityId = object.get(TEAM_ACTIVITY_ID).textValue();
                    result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                            .acceptInvitationToTeamActivity(teamActivityId));
                }
                break;
            case INVITE:
                for (ObjectNode object : objects) {
                    final String teamActivityId = object.get(TEAM_ACTIVITY_ID).textValue();

                    // convert ArrayNode to List<String>
                    final JsonNode jsonNodePath = object.path(PARTICIPANT_ID);
                    // Invite is meaningless without users, so an entry lacking the participant_id
                    // array ends the batch with no error and nothing further sent.
                    if (!jsonNodePath.isArray()) {
                        return null;
                    }

                    // A fresh mapper is created per entry for the array conversion; the shared
                    // validating mapper is used only when building parameters.
                    ObjectMapper mapper = new ObjectMapper();
                    final List<String> participantIds;
                    try {
                        participantIds = mapper.readerFor(new TypeReference<List<String>>() {})
                                .readValue(jsonNodePath);

                        // An empty array, as queued by invite() with an empty user list, still
                        // gives an empty list and the call is made with it.
                        result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                                .inviteToTeamActivity(teamActivityId, participantIds));
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                break;
            case REJECT:
                for (ObjectNode object : objects) {
                    final String teamActivityId = object.get(TEAM_ACTIVITY_ID).textValue();

                    // if participant ids are given, it rejects their join requests
                    final JsonNode jsonNodePath = object.path(PARTICIPANT_ID);
                    // With a participant_id array, the join requests of those users are rejected;
                    // without one, the current user's invitation is rejected.
                    if (jsonNodePath.isArray()) {
                        // convert ArrayNode to List<String>
                        ObjectMapper mapper = new ObjectMapper();
                        final List<String> participantIds;
                        try {
                            participantIds = mapper.readerFor(new TypeReference<List<String>>() {})
                                    .readValue(jsonNodePath);

                            result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                                    .rejectJoinRequestToTeamActivity(teamActivityId, participantIds));
                        } catch (IOException e) {
                            // Same as the other conversions: the batch stops and no error is
                            // reported.
                            e.printStackTrace();
                            return null;
                        }
                    } else {
                        result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                                .rejectInvitationToTeamActivity(teamActivityId));
                    }
                }
                break;
            case REQUEST:
                for (ObjectNode object : objects) {
                    // Request needs only the team activity id and asks to join on the current
                    // user's behalf.
                    final String teamActivityId = object.get(TEAM_ACTIVITY_ID).textValue();
                    result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                            .requestToJoinTeamActivity(teamActivityId));
                }

                break;
            // REMOVE has no case of its own, so it lands here and the batch is dropped with no
            // request and no error.
            default:
                return null;
        }

        // Converts the last stored result into the queue outcome; null means the batch succeeded.
        return mapResultToSyncError(result);
    }

    /**
     * Queues the "invite" participation action for the given team activity and requests a user triggered sync.
     *
     * @param teamActivityId     the id of the team activity
     * @param participantUserIds the user ids to invite
     */
    @NonNull
    public BaseRequest<Unit> invite(@NonNull String teamActivityId,
                                    @NonNull List<String> participantUserIds) {
        // Both the team activity id and every participant id go through id mapping before anything
        // is queued.
        return getOA().util().block(() -> {
            final List<FifoQueueObject> queueObjects = new ArrayList<>();

            final List<String> mappedTeamActivityIds =
                    RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(teamActivityId));
            // A null mapping of the participant list blocks the whole invite; the list's size is
            // not checked, so an empty list yields an empty array.
            final List<String> mappedParticipantIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(participantUserIds);
            // Queues only when the team activity maps to exactly one id and the participant
            // mapping succeeded.
            if (mappedTeamActivityIds != null && mappedTeamActivityIds.size() == 1 && mappedParticipantIds != null) {
                ObjectNode parameters = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                parameters.put(TEAM_ACTIVITY_ID, mappedTeamActivityIds.get(0));

                // putArray attaches a new array under participant_id and returns it, so adding ids
                // to it fills the parameters directly.
                ArrayNode participantIds = parameters.putArray(PARTICIPANT_ID);
                for (String participantId : mappedParticipantIds) {
                    participantIds.add(participantId);
                }

                // The participant array is what makes handleQueue's INVITE branch send the
                // invitation rather than return early.
                queueObjects.add(new FifoQueueObject(ParticipantAction.INVITE.mRawValue, SyncEngineQueueStore.Tag.BEFORE, parameters));
                if (!queueObjects.isEmpty()) {
                    getSyncEngine().addObjectsToQueue(queueObjects);
                }
                RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Repository.Type.TEAM_ACTIVITIES);
            }
        });
    }

    /**
     * Queues the "join" participation action for the given team activity and requests a user triggered sync.
     *
     * @param teamActivityId a unique team activity identifier or local identifier to join to
     */
    @NonNull
    public BaseRequest<Unit> join(@NonNull String teamActivityId) {
        // The entry carries no participant_id, so handleQueue sends a plain join for the current
        // user.
        return getOA().util().block(() -> {
            final List<FifoQueueObject> queueObjects = new ArrayList<>();

            final List<String> mappedTeamActivityIds =
                    RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(teamActivityId));
            if (mappedTeamActivityIds != null && mappedTeamActivityIds.size() == 1) {
                ObjectNode parameters = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                parameters.put(TEAM_ACTIVITY_ID, mappedTeamActivityIds.get(0));

                queueObjects.add(new FifoQueueObject(ParticipantAction.JOIN.mRawValue, SyncEngineQueueStore.Tag.BEFORE, parameters));
                if (!queueObjects.isEmpty()) {
                    getSyncEngine().addObjectsToQueue(queueObjects);
                }
                RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Repository.Type.TEAM_ACTIVITIES);
            }
        });
    }

    /**
     * Queues the "leave" participation action for the given team activity and requests a user triggered sync.
     *
     * @param teamActivityId a unique team activity identifier or local identifier to leave
     */
    @NonNull
    public BaseRequest<Unit> leave(@NonNull String teamActivityId) {
        // Queues a leave for the current user; only the team activity id is stored.
        return getOA().util().block(() -> {
            final List<FifoQueueObject> queueObjects = new ArrayList<>();

            final List<String> mappedTeamActivityIds =
                    RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(teamActivityId));
            if (mappedTeamActivityIds != null && mappedTeamActivityIds.size() == 1) {
                ObjectNode parameters = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                parameters.put(TEAM_ACTIVITY_ID, mappedTeamActivityIds.get(0));

                queueObjects.add(new FifoQueueObject(ParticipantAction.LEAVE.mRawValue, SyncEngineQueueStore.Tag.BEFORE, parameters));
                if (!queueObjects.isEmpty()) {
                    getSyncEngine().addObjectsToQueue(queueObjects);
                }
                RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Repository.Type.TEAM_ACTIVITIES);
            }
        });
    }

    /**
     * Load {@link TeamActivity} objects that match the given {@link TeamActivitiesRepositoryQuery}.
     *
     * @param query the query to filter, sort, etc.
     * @return a listenable future with a result/error
     */
    @NonNull
    public PageableRequest<TeamActivity> loadTeamActivities(@NonNull TeamActivitiesRepositoryQuery query) {
        // Same as the two-argument overload with no caching options.
        return loadTeamActivities(query, null);
    }

    /**
     * Load {@link TeamActivitySnippet} objects that match the given {@link TeamActivitiesRepositoryQuery}.
     *
     * @param query the query to filter, sort, etc.
     * @return a listenable future with a result/error
     */
    @NonNull
    public PageableRequest<TeamActivitySnippet> loadTeamActivitySnippets(@NonNull TeamActivitiesRepositoryQuery query) {
        // Same as the two-argument overload with no caching options.
        return loadTeamActivitySnippets(query, null);
    }

    /**
     * Queues the "reject" participation action for the given team activity and requests a user triggered sync.
     *
     * @param teamActivityId a unique team activity identifier or local identifier to reject an invitation
     */
    @NonNull
    public BaseRequest<Unit> reject(@NonNull String teamActivityId) {
        // No participant_id is queued, so handleQueue rejects the current user's invitation rather
        // than other users' join requests.
        return getOA().util().block(() -> {
            final List<FifoQueueObject> queueObjects = new ArrayList<>();

            final List<String> mappedTeamActivityIds =
                    RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(teamActivityId));
            if (mappedTeamActivityIds != null && mappedTeamActivityIds.size() == 1) {
                ObjectNode parameters = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                parameters.put(TEAM_ACTIVITY_ID, mappedTeamActivityIds.get(0));

                queueObjects.add(new FifoQueueObject(ParticipantAction.REJECT.mRawValue, SyncEngineQueueStore.Tag.BEFORE, parameters));
                if (!queueObjects.isEmpty()) {
                    getSyncEngine().addObjectsToQueue(queueObjects);
                }
                RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Repository.Type.TEAM_ACTIVITIES);
            }
        });
    }

    /**
     * Queues the "request" participation action for the given team activity and requests a user triggered sync.
     *
     * @param teamActivityId a unique team activity identifier or local identifier to request to join.
     */
    @NonNull
    public BaseRequest<Unit> request(@NonNull String teamActivityId) {
        // Queues a request to join; handleQueue sends it by team activity id alone.
        return getOA().util().block(() -> {
            final List<FifoQueueObject> queueObjects = new ArrayList<>();

            final List<String> mappedTeamActivityIds =
                    RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(teamActivityId));
            if (mappedTeamActivityIds != null && mappedTeamActivityIds.size() == 1) {
                ObjectNode parameters = ObjectMappers.getSharedValidatingMapper().createObjectNode();
                parameters.put(TEAM_ACTIVITY_ID, mappedTeamActivityIds.get(0));

                queueObjects.add(new FifoQueueObject(ParticipantAction.REQUEST.mRawValue, SyncEngineQueueStore.Tag.BEFORE, parameters));
                if (!queueObjects.isEmpty()) {
                    getSyncEngine().addObjectsToQueue(queueObjects);
                }
                RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Repository.Type.TEAM_ACTIVITIES);
            }
        });
    }

    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String localId,
                                                       @NonNull ObjectNode object,
                                                       @NonNull List<SyncPatch> changes,
                                                       @Nullable String backendLastModifiedAt) {
        // Same validity, image and target-content steps as createObjectOnServer, but without the
        // author check and without clearing the id.
        final TeamActivity teamActivity = getDbJson().fromJson(object, TeamActivity.class);
        if (!SyncUtils.isSyncable(teamActivity)) {
            getSyncLogger().e(getClass().getSimpleName(),
                                  "updateObjectOnServer(id=" + localId + "): TeamActivity is not valid: " + object.toString());

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // As in create, the helper supplies the upload image and later rebuilds the stored one.
        final ImageUploadHelper helper = ImageUploadHelper.createBlocking(getOA().getContext(), teamActivity);

        // localId is not allowed in the API, so it is cleared for updated objects

        Meta.Builder metaBuilderUpdate = teamActivity.getMeta() != null ? teamActivity.getMeta().newBuilder() : Meta.builder();
        // Clears externalInfo so the local-id reference written during create is not sent again.
        Meta metaUpdate = metaBuilderUpdate
                .externalInfo(null) // to clean up externalInfo with uuid, if necessary
                .build();

        final List<String> mappedContentIds =
                RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(teamActivity.getTargetContent().getId()));
        // The target content must map to exactly one backend id; otherwise the update is skipped
        // with CONTINUE_WITH_OBJECT_ERROR.
        if (mappedContentIds != null && mappedContentIds.size() == 1) {

            RelatedOoi relatedOoi = teamActivity.getTargetContent().newBuilder().id(mappedContentIds.get(0)).build();

            ObjectNode uploadJson = SyncUtils.asUploadJson(teamActivity.newBuilder()
                    .set("localId", null) // prevent storing the localId field in the backend
                    .primaryImage(helper.getUploadPrimaryImage()) // with nulled images this can be null too
                    .targetContent(relatedOoi)
                    .meta(metaUpdate)
                    .build());

            // The update is addressed by the localId argument as given, with the rebuilt JSON as
            // the body.
            final CommunityResultCompat<SyncAnswer<TeamActivity>> result =
                    CommunityResultCompat.fromRequestSync(getOA().communityX()
                            .synchronization()
                            .updateTeamActivity(localId, uploadJson));
            if (result != null && result.getData() != null
                    && result.getData().getObject() != null) {
                getSyncLogger().d(getClass().getSimpleName(), "updateObjectOnServer(id=" + localId + "): successfully updated");

                // Unlike create, the primary image is rebuilt from the server's returned object
                // rather than from the local one.
                TeamActivity resetTeamActivity = result.getData().getObject();
                resetTeamActivity = resetTeamActivity.newBuilder()
                        .primaryImage(helper.createResultPrimaryImage(resetTeamActivity))
                        .build();

                return new SyncData<>(new ResultObject(
                        resetTeamActivity.getId(),
                        getDbJson().asJson(resetTeamActivity),
                        getDbJson().asSnippetJson(resetTeamActivity),
                        SyncUtils.getMetaLastModifiedAt(resetTeamActivity)),
                        null);
            } else {

                // handle session errors
                if (result != null && result.getError() != null) {
                    // Error results are split the same way as in create: NOT_LOGGED_IN stays
                    // distinct, everything else is UNKNOWN_ERROR.
                    final SyncError syncError;
                    if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                        syncError = SyncError.NOT_LOGGED_IN;
                    } else {
                        syncError = SyncError.UNKNOWN_ERROR;
                    }
                    getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + localId + "): session error: " + syncError.name());
                    getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + localId + "): failed to upload: " + uploadJson);

                    return new SyncData<>(null, syncError);
                }

                // handle api errors
                if (result != null &&
                        result.getData() != null && result.getData().getErrors() != null) {

                    // An answer with an error list but no object is reported as
                    // CREATE_OR_UPDATE_ON_SERVER_FAILED, with the errors and payload logged.
                    getSyncLogger().e(getClass().getSimpleName(),
                            "updateObjectOnServer(id=" + localId + "): api error: " +
                                    Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[]{})));
                    getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + localId + "): failed to upload: " + uploadJson);

                    return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
                }

            }
        } else {
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(): related ooi is not synced yet - skipping teamActivity upload");

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // A null result, or data without an object and without errors, ends here as a network
        // error.
        getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + localId + "): network error: " + SyncError.NETWORK_ERROR.name());

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @Nullable
    @Override
    public TeamActivity createBlocking(@NonNull TeamActivity object) {
        // Objects that fail isSyncable are neither stored nor broadcast; the caller gets null.
        if (!SyncUtils.isSyncable(object)) {
            return null;
        }

        final Meta.Builder metaBuilder = object.getMeta() != null
                ? object.getMeta().newBuilder()
                : Meta.builder();
        // Reuses the existing timestamp builder when there is one, so timestamp fields not set
        // below are kept.
        final Timestamp.Builder timestampBuilder = object.getMeta() != null && object.getMeta().getTimestamp() != null
                ? object.getMeta().getTimestamp().newBuilder()
                : Timestamp.builder();

        // One timestamp value serves as createdAt, lastModifiedAt and the sync engine's timestamp
        // argument, so all three agree.
        String currentTimestamp = TimestampUtils.iso8601Timestamp();
        // A null or empty title falls back to the target content's title; for example, title ""
        // with a target titled "Lake walk" stores "Lake walk".
        object = object.newBuilder()
                // given title or fallback to target content title
                .title(object.getTitle() == null || object.getTitle().isEmpty() ? object.getTargetContent().getTitle() : object.getTitle())
                .meta(metaBuilder
                        .timestamp(timestampBuilder
                                .createdAt(currentTimestamp)
                                .lastModifiedAt(currentTimestamp)
                                .build())
                        .build())
                .build();

        // Hands full and snippet JSON to the engine with a null first argument; a null return
        // means nothing was created, and the method then returns null without a broadcast.
        final ObjectNode createdObject = getSyncEngine().create(null,
                getDbJson().asJson(object),
                getDbJson().asSnippetJson(object),
                currentTimestamp);

        TeamActivity localTeamActivity = null;
        if (createdObject != null) {
            localTeamActivity = getDbJson().fromJson(createdObject, TeamActivity.class);
        }

        if (localTeamActivity != null) {
            // The cached ids are refreshed before the create broadcast goes out, and both happen
            // only when the stored object could be read back.
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(localTeamActivity), SyncUtils.getBackendId(localTeamActivity));
        }

        return localTeamActivity;
    }

    /**
     * Return a {@link PageableRequest} that loads a {@link List} of {@link TeamActivity} objects matching the query.
     *
     * @param query          the query to filter, sort, etc.
     * @param cachingOptions optional caching options
     * @return a listenable future with a result/error
     */
    @NonNull
    public PageableRequest<TeamActivity> loadTeamActivities(@NonNull TeamActivitiesRepositoryQuery query,
                                                            @Nullable CachingOptions cachingOptions) {
        // query.mCount is handed to the pager; each page's id block comes from loadIds over
        // query.newBlockQuery(from, to), and the provider then loads full objects for that page's
        // ids with the same caching options.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<TeamActivity>() {
                    @NonNull
                    @Override
                    public BaseRequest<List<TeamActivity>> provideRequest(List<String> pageData) {
                        return getOA().contents().loadTeamActivities(pageData, cachingOptions);
                    }
                },
                (from, to) -> loadIds(query.newBlockQuery(from, to), cachingOptions));
    }

    /**
     * Return a {@link PageableRequest} that loads a {@link List} of {@link TeamActivitySnippet} objects matching the query.
     *
     * @param query          the query to filter, sort, etc.
     * @param cachingOptions optional caching options
     * @return a listenable future with a result/error
     */
    @NonNull
    public PageableRequest<TeamActivitySnippet> loadTeamActivitySnippets(@NonNull TeamActivitiesRepositoryQuery query,
                                                                         @Nullable CachingOptions cachingOptions) {
        // Same paging as loadTeamActivities, but each page of ids is turned into snippets instead
        // of full objects.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<TeamActivitySnippet>() {
                    @NonNull
                    @Override
                    public BaseRequest<List<TeamActivitySnippet>> provideRequest(List<String> pageData) {
                        return getOA().contents().loadTeamActivitySnippets(pageData, cachingOptions);
                    }
                },
                (from, to) -> loadIds(query.newBlockQuery(from, to), cachingOptions));
    }

    @Nullable
    @Override
    public TeamActivity newItem(@Nullable Bundle args) {
        // A null bundle, or a bundle without ARG_TITLE, gives a null title.
        final String title = args != null ? args.getString(ARG_TITLE) : null;
        // create a team activity with the correct OoiType
        final Category category = Category.builder()
                .id("3500")
                .title("")
                .ooiType(OoiType.TEAM_ACTIVITY)
                .build();

        // A local id from the engine makes the item addressable before any sync; newItem only
        // builds the object and stores nothing, so createBlocking must be called to persist it.
        final String localId = SyncEngine.generateId(getType());

        return TeamActivity.builder()
                .id(localId)
                .title(title)
                .category(category)
                .build();
    }

    @Nullable
    @Override
    public TeamActivity updateBlocking(@NonNull TeamActivity object) {
        // Invalid objects are rejected with null before any write or broadcast.
        if (!SyncUtils.isSyncable(object)) {
            return null;
        }

        final Meta.Builder metaBuilder = object.getMeta() != null
                ? object.getMeta().newBuilder()
                : Meta.builder();
        final Timestamp.Builder timestampBuilder = object.getMeta() != null && object.getMeta().getTimestamp() != null
                ? object.getMeta().getTimestamp().newBuilder()
                : Timestamp.builder();

        // Only lastModifiedAt is refreshed; createdAt and other meta fields come through unchanged
        // from the existing builders.
        object = object.newBuilder()
                .meta(metaBuilder
                        .timestamp(timestampBuilder
                                .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                .build())
                        .build())
                .build();

        // Updates by the object's local id with new full and snippet JSON; a null return skips the
        // broadcast and the method returns null.
        final ObjectNode updatedJson = getSyncEngine().update(SyncUtils.getLocalId(object),
                getDbJson().asJson(object),
                getDbJson().asSnippetJson(object));

        TeamActivity localTeamActivity = null;
        if (updatedJson != null) {
            localTeamActivity = getDbJson().fromJson(updatedJson, TeamActivity.class);
        }

        if (localTeamActivity != null) {
            // The broadcast carries both the local and backend ids of the stored object; unlike
            // createBlocking, the cached ids are not refreshed here.
            sendUpdateBroadcast(SyncUtils.getLocalId(localTeamActivity), SyncUtils.getBackendId(localTeamActivity));
        }

        return localTeamActivity;
    }

}

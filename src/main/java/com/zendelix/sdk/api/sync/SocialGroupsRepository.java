/*
 * Keeps social groups in the local sync store and mirrors them to the community backend through
 * the generic Repository and sync engine. Local creates and updates stamp ISO-8601 times into the
 * group's meta, write full and snippet JSON through the sync engine, then broadcast the change.
 * Paged reads fetch one block of ids per page and then load full groups or snippets for those ids.
 * Membership actions are not sent directly: each one maps local ids to backend ids, queues a FIFO
 * item tagged BEFORE, and requests a user-triggered sync. When the queue is drained, the queued
 * items come back through handleQueue and are replayed against the server. The create, fetch,
 * update and delete overrides turn CommunityResultCompat outcomes into SyncData results or
 * SyncError codes for the engine.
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
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SocialGroupsRepository extends Repository<SocialGroup> {

    // JSON key for the backend group id in every queued membership payload. Each queueing method
    // writes it and handleQueue reads it back, so both sides must agree on the string.
    private static final String SOCIAL_GROUP_ID = "group_id";

    // JSON key for the array of backend user ids. Only invite writes it and only the INVITE case
    // reads it.
    private static final String PARTICIPANT_ID = "participant_id";

    /**
     * Title of the new group.
     */
    public static final String ARG_TITLE = "title";

    // Registers this repository under Type.SOCIAL_GROUPS. The membership methods pass the same
    // type when they request a sync.
    public SocialGroupsRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.SOCIAL_GROUPS, syncLogger);
    }

    // Stores a new group locally and returns the stored form, or null if the group is rejected or
    // the engine returns no JSON. Existing meta and timestamp fields are kept; only the two time
    // fields are overwritten.
    @Nullable
    @Override
    public SocialGroup createBlocking(@Nullable SocialGroup socialGroup) {
        // Anything SyncUtils.isSyncable rejects ends here, before the store is touched and before
        // any broadcast.
        if (!SyncUtils.isSyncable(socialGroup)) {
            return null;
        }

        // Reuse the existing meta and timestamp through their builders so their other fields
        // survive. Fresh builders are used only when they are absent.
        Meta.Builder metaBuilder = socialGroup.getMeta() != null ? socialGroup.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestampBuilder = socialGroup.getMeta() != null && socialGroup.getMeta().getTimestamp() != null ? socialGroup.getMeta().getTimestamp().newBuilder() :
                Timestamp.builder();
        // The clock is read once, so createdAt, lastModifiedAt and the last argument to create all
        // carry the identical string.
        String timestamp = TimestampUtils.iso8601Timestamp();

        socialGroup = socialGroup.newBuilder()
                .meta(metaBuilder.timestamp(timestampBuilder.createdAt(timestamp).lastModifiedAt(timestamp).build())
                        .build())
                .build();

        // The engine gets both the full JSON and the snippet JSON for the group. The returned node
        // is what the store actually holds.
        ObjectNode objectNode = getSyncEngine().create(null,
                getDbJson().asJson(socialGroup),
                getDbJson().asSnippetJson(socialGroup),
                timestamp);

        SocialGroup createdObject = null;
        // The stored JSON is converted back into a SocialGroup, so callers see the engine's view
        // of the object rather than the one passed in.
        if (objectNode != null) {
            createdObject = getDbJson().fromJson(objectNode, SocialGroup.class);
        }
        if (createdObject != null) {
            // The cached id list is refreshed only after a successful create, so a failed create
            // leaves it untouched. The broadcast carries both the local id and the backend id.
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(createdObject), SyncUtils.getBackendId(createdObject));
        }

        return createdObject;
    }

    // Saves changes to an existing group by its local id. Only lastModifiedAt is restamped;
    // createdAt keeps whatever the incoming meta held. Unlike createBlocking, cached ids are not
    // refreshed; on success only an update broadcast is sent.
    @Nullable
    @Override
    public SocialGroup updateBlocking(@Nullable SocialGroup socialGroup) {
        if (!SyncUtils.isSyncable(socialGroup)) {
            return null;
        }

        Meta.Builder metaBuilder = socialGroup.getMeta() != null ? socialGroup.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestampBuilder = socialGroup.getMeta() != null && socialGroup.getMeta().getTimestamp() != null ? socialGroup.getMeta().getTimestamp().newBuilder() :
                Timestamp.builder();

        socialGroup = socialGroup.newBuilder()
                .meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
                        .build())
                .build();

        // The local id selects the stored record; the full and snippet JSON replace its contents.
        ObjectNode objectNode = getSyncEngine().update(SyncUtils.getLocalId(socialGroup),
                getDbJson().asJson(socialGroup),
                getDbJson().asSnippetJson(socialGroup));

        SocialGroup updatedObject = null;
        if (objectNode != null) {
            updatedObject = getDbJson().fromJson(objectNode, SocialGroup.class);
        }
        if (updatedObject != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(updatedObject), SyncUtils.getBackendId(updatedObject));
        }

        return updatedObject;
    }

    /**
     * Loads {@link SocialGroup}s.
     *
     * @param query The {@link SocialGroupsRepositoryQuery}.
     * @return A {@link PageableRequest} for giving additional paging information.
     */
    public PageableRequest<SocialGroup> loadSocialGroups(SocialGroupsRepositoryQuery query) {
        // Same paged load with null caching options.
        return loadSocialGroups(query, null);
    }

    /**
     * Loads {@link SocialGroup}s.
     *
     * @param query The {@link SocialGroupsRepositoryQuery}.
     * @param cachingOptions The {@link CachingOptions cachingOptions}.
     * @return A {@link PageableRequest} for giving additional paging information.
     */
    public PageableRequest<SocialGroup> loadSocialGroups(SocialGroupsRepositoryQuery query, CachingOptions cachingOptions) {
        // query.mCount is the total handed to the pager. For each page, the pager's skip and limit
        // become a block query for loadIds. provideRequest then receives the resulting ids and
        // loads the full groups through the contents API with the same caching options.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<SocialGroup>() {
                    @Override
                    public BaseRequest<List<SocialGroup>> provideRequest(List<String> ids) {
                        return getOA().contents().loadSocialGroups(ids, cachingOptions);
                    }
                }, (skip, limit) -> loadIds(query.newBlockQuery(skip, limit), cachingOptions));
    }

    /**
     * Loads {@link SocialGroupSnippet}s.
     *
     * @param query The {@link SocialGroupsRepositoryQuery}.
     * @return A {@link PageableRequest} for giving additional paging information.
     */
    public PageableRequest<SocialGroupSnippet> loadSocialGroupSnippets(SocialGroupsRepositoryQuery query) {
        // Same snippet load with null caching options.
        return loadSocialGroupSnippets(query, null);
    }

    /**
     * Loads {@link SocialGroupSnippet}s.
     *
     * @param query The {@link SocialGroupsRepositoryQuery}.
     * @param cachingOptions The {@link CachingOptions cachingOptions}.
     * @return A {@link PageableRequest} for giving additional paging information.
     */
    public PageableRequest<SocialGroupSnippet> loadSocialGroupSnippets(SocialGroupsRepositoryQuery query, CachingOptions cachingOptions) {
        // The id paging matches loadSocialGroups; only the second stage differs, loading snippets
        // instead of full groups for each id block.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                new Pager.DataProvider<SocialGroupSnippet>() {
                    @Override
                    public BaseRequest<List<SocialGroupSnippet>> provideRequest(List<String> ids) {
                        return getOA().contents().loadSocialGroupSnippets(ids, cachingOptions);
                    }
                }, (skip, limit) -> loadIds(query.newBlockQuery(skip, limit), cachingOptions));
    }

    /**
     * Accepting invitation by specific User.
     */
    public BaseRequest<Unit> accept(String localSocialGroupId) {
        // The work runs inside getOA().util().block, which yields the BaseRequest. Nothing is sent
        // to the server here; the action is queued and a sync is requested.
        return getOA().util().block(() -> {
            List<FifoQueueObject> queueObjects = new ArrayList<>();

            RepositoryManager instance = RepositoryManager.instance(getOA().getContext());
            // Exactly one backend id must come back for the single wrapped local id. A null list
            // or any other size ends the work quietly, so nothing is queued and no sync is
            // requested.
            List<String> backendIds = instance.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localSocialGroupId));
            if (backendIds == null || backendIds.size() != 1) {
                return;
            }

            // Payload shape for single-group actions: one field, group_id, holding the backend id.
            ObjectNode values = ObjectMappers.getSharedValidatingMapper().createObjectNode().put(SOCIAL_GROUP_ID, backendIds.get(0));
            // The action's raw string is stored as the queue action. handleQueue later turns it
            // back into a ParticipantAction through from().
            queueObjects.add(new FifoQueueObject(ParticipantAction.ACCEPT.mRawValue, SyncEngineQueueStore.Tag.BEFORE, values));
            if (!queueObjects.isEmpty()) {
                getSyncEngine().addObjectsToQueue(queueObjects);
            }

            // A USER-triggered sync of social groups is requested so the queued item gets
            // processed.
            RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Type.SOCIAL_GROUPS);
        });
    }

    /**
     * Invitation of others to become members of a specific group.
     */
    public BaseRequest<Unit> invite(String localSocialGroupId, List<String> localUserIds) {
        // Queues one INVITE item whose payload holds the group's backend id and every mapped user
        // id.
        return getOA().util().block(() -> {
            List<FifoQueueObject> queueObjects = new ArrayList<>();

            // Both the group id and all user ids are mapped to backend ids before queueing, and
            // both mappings are checked before use.
            List<String> socialGroupIds = RepositoryManager.instance(getOA().getContext())
                    .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localSocialGroupId));
            // User ids are mapped in one call. This list only has to be non-null, so an empty list
            // still queues an invite with an empty array.
            List<String> userIds = RepositoryManager.instance(getOA().getContext())
                    .mapLocalIdsToBackendIdsOrFail(localUserIds);
            // The group must resolve to exactly one backend id, as in the single-group actions. On
            // failure nothing is queued and no sync is requested.
            if (socialGroupIds == null || socialGroupIds.size() != 1 || userIds == null) {
                return;
            }

            ObjectNode values = ObjectMappers.getSharedValidatingMapper().createObjectNode();
            values.put(SOCIAL_GROUP_ID, socialGroupIds.get(0));
            // putArray attaches a new array under participant_id. Users are appended in the order
            // the mapping returned them, which is the order handleQueue reads them back.
            ArrayNode userNode = values.putArray(PARTICIPANT_ID);
            for (String user : userIds) {
                userNode.add(user);
            }
            queueObjects.add(new FifoQueueObject(ParticipantAction.INVITE.mRawValue, SyncEngineQueueStore.Tag.BEFORE, values));
            if (!queueObjects.isEmpty()) {
                getSyncEngine().addObjectsToQueue(queueObjects);
            }

            // The sync is requested only after the item is in the queue, so the sync that runs can
            // see it.
            RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Type.SOCIAL_GROUPS);

        });
    }

    /**
     * The currently logged in user wants to become a member.
     */
    public BaseRequest<Unit> join(String localSocialGroupId) {
        // Same flow as accept, with the JOIN action. The payload carries only group_id.
        return getOA().util().block(() -> {
            List<FifoQueueObject> queueObjects = new ArrayList<>();

            RepositoryManager instance = RepositoryManager.instance(getOA().getContext());
            // A local id without exactly one backend id aborts the join before anything is queued.
            List<String> backendIds = instance.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localSocialGroupId));
            if (backendIds == null || backendIds.size() != 1) {
                return;
            }

            ObjectNode values = ObjectMappers.getSharedValidatingMapper().createObjectNode().put(SOCIAL_GROUP_ID, backendIds.get(0));
            queueObjects.add(new FifoQueueObject(ParticipantAction.JOIN.mRawValue, SyncEngineQueueStore.Tag.BEFORE, values));
            if (!queueObjects.isEmpty()) {
                getSyncEngine().addObjectsToQueue(queueObjects);
            }

            RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Type.SOCIAL_GROUPS);
        });
    }

    /**
     * The currently logged in user wants to leave the group.
     */
    public BaseRequest<Unit> leave(String localSocialGroupId) {
        // Same flow as accept, with the LEAVE action. handleQueue sends leaveSocialGroup for each
        // queued payload.
        return getOA().util().block(() -> {
            List<FifoQueueObject> queueObjects = new ArrayList<>();

            RepositoryManager instance = RepositoryManager.instance(getOA().getContext());
            // A local id without exactly one backend id aborts the leave before anything is
            // queued.
            List<String> backendIds = instance.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localSocialGroupId));
            if (backendIds == null || backendIds.size() != 1) {
                return;
            }

            ObjectNode values = ObjectMappers.getSharedValidatingMapper().createObjectNode().put(SOCIAL_GROUP_ID, backendIds.get(0));
            queueObjects.add(new FifoQueueObject(ParticipantAction.LEAVE.mRawValue, SyncEngineQueueStore.Tag.BEFORE, values));
            if (!queueObjects.isEmpty()) {
                getSyncEngine().addObjectsToQueue(queueObjects);
            }

            RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Type.SOCIAL_GROUPS);
        });
    }

    /**
     * The user wants to reject an invitation.
     */
    public BaseRequest<Unit> reject(String localSocialGroupId) {
        // Same flow as accept, with the REJECT action. It is replayed through
        // rejectInvitationToSocialGroup.
        return getOA().util().block(() -> {
            List<FifoQueueObject> queueObjects = new ArrayList<>();

            RepositoryManager instance = RepositoryManager.instance(getOA().getContext());
            // A local id without exactly one backend id aborts the reject before anything is
            // queued.
            List<String> backendIds = instance.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localSocialGroupId));
            if (backendIds == null || backendIds.size() != 1) {
                return;
            }

            ObjectNode values = ObjectMappers.getSharedValidatingMapper().createObjectNode().put(SOCIAL_GROUP_ID, backendIds.get(0));
            queueObjects.add(new FifoQueueObject(ParticipantAction.REJECT.mRawValue, SyncEngineQueueStore.Tag.BEFORE, values));
            if (!queueObjects.isEmpty()) {
                getSyncEngine().addObjectsToQueue(queueObjects);
            }

            RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Type.SOCIAL_GROUPS);
        });
    }

    /**
     * The currently logged in user requests access to the group.
     */
    public BaseRequest<Unit> request(String localSocialGroupId) {
        // Same flow as accept, with the REQUEST action. It is replayed through
        // requestAccessToSocialGroup.
        return getOA().util().block(() -> {
            List<FifoQueueObject> queueObjects = new ArrayList<>();

            RepositoryManager instance = RepositoryManager.instance(getOA().getContext());
            // A local id without exactly one backend id aborts the request before anything is
            // queued.
            List<String> backendIds = instance.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(localSocialGroupId));
            if (backendIds == null || backendIds.size() != 1) {
                return;
            }

            ObjectNode values = ObjectMappers.getSharedValidatingMapper().createObjectNode().put(SOCIAL_GROUP_ID, backendIds.get(0));
            queueObjects.add(new FifoQueueObject(ParticipantAction.REQUEST.mRawValue, SyncEngineQueueStore.Tag.BEFORE, values));
            if (!queueObjects.isEmpty()) {
                getSyncEngine().addObjectsToQueue(queueObjects);
            }

            RepositoryManager.instance(getOA().getContext()).requestSync(SyncTrigger.USER, Type.SOCIAL_GROUPS);
        });
    }

    @NonNull
    @Override
    public Class<SocialGroup> getObjectClass() {
        return SocialGroup.class;
    }

    // Membership actions and the raw strings stored as queue action names. Renaming a raw value
    // stops already queued items with the old string from matching in from().
    public enum ParticipantAction {
        ACCEPT("accept"),
        INVITE("invite"),
        JOIN("join"),
        LEAVE("leave"),
        REJECT("reject"),
        /**
         * REMOVE has a raw value, but no method in this class queues it and handleQueue has no
         * case for it, so it falls to the default branch.
         */
        REMOVE("remove"),
        REQUEST("request");

        /**
         * Stored in FifoQueueObject as the action and compared exactly in from().
         */
        public final String mRawValue;

        ParticipantAction(@NonNull String rawValue) {
            this.mRawValue = rawValue;
        }

        /**
         * Linear search over all constants using case-sensitive equals. For example, "join" gives
         * JOIN, while "Join" or any unknown string gives null.
         */
        public static ParticipantAction from(@NonNull String rawValue) {
            for (ParticipantAction value : values()) {
                if (value.mRawValue.equals(rawValue)) {
                    return value;
                }
            }
            return null;
        }
    }

    // Replays queued membership items for one action. A null return means no error is reported to
    // the engine. Each payload in values triggers one blocking server call, but each call
    // overwrites resultNonBlocking, so only the last call's outcome reaches mapResultToSyncError.
    // An empty values list leaves the result null, which maps to NETWORK_ERROR.
    @Override
    public SyncError handleQueue(SyncEngineQueueStore.Tag tag, String action, List<ObjectNode> values) {
        ParticipantAction participantAction = ParticipantAction.from(action);
        // Unknown action strings are answered with null before any payload is read.
        if (participantAction == null) {
            return null;
        }

        CommunityResultCompat<Unit> resultNonBlocking = null;
        switch (participantAction) {
            case ACCEPT: {
                for (ObjectNode params : values) {
                    // textValue() reads the backend id stored by accept. The same lookup is
                    // repeated in every case.
                    String socialGroupIdValue = params.get(SOCIAL_GROUP_ID).textValue();
                    resultNonBlocking = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                            .acceptInvitationToSocialGroup(socialGroupIdValue));
                }
                break;
            }
            case JOIN: {
                for (ObjectNode params : values) {
                    String socialGroupIdValue = params.get(SOCIAL_GROUP_ID).textValue();
                    resultNonBlocking = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                            .joinSocialGroup(socialGroupIdValue));
                }
                break;
            }
            case INVITE: {
                resultNonBlocking = null;
                for (ObjectNode params : values) {
                    String socialGroupIdValue = params.get(SOCIAL_GROUP_ID).textValue();

                    JsonNode participantNode = params.get(PARTICIPANT_ID);
                    // A payload whose participant_id is not an array returns null at once. Later
                    // payloads are skipped, while earlier ones in this loop have already been
                    // sent.
                    if (!participantNode.isArray()) {
                        return null;
                    }
                    List<String> userValues;
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        // The TypeReference reader converts the JSON array into a List<String> of
                        // backend user ids in their stored order.
                        userValues = objectMapper.readerFor(new TypeReference<List<String>>() {
                        }).readValue(participantNode);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A conversion failure also returns null, which skips any remaining invite
                        // payloads.
                        return null;
                    }
                    resultNonBlocking = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                            .inviteToSocialGroup(socialGroupIdValue, userValues));
                }
                break;
            }
            case LEAVE: {
                for (ObjectNode params : values) {
                    String socialGroupIdValue = params.get(SOCIAL_GROUP_ID).textValue();
                    resultNonBlocking = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                            .leaveSocialGroup(socialGroupIdValue));
                }
                break;
            }
            case REJECT: {
                for (ObjectNode params : values) {
                    String socialGroupIdValue = params.get(SOCIAL_GROUP_ID).textValue();
                    resultNonBlocking = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                            .rejectInvitationToSocialGroup(socialGroupIdValue));
                }
                break;
            }
            case REQUEST: {
                for (ObjectNode params : values) {
                    String socialGroupIdValue = params.get(SOCIAL_GROUP_ID).textValue();
                    resultNonBlocking = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization()
                            .requestAccessToSocialGroup(socialGroupIdValue));
                }
                break;
            }
            // Actions without a case, REMOVE among them, report no error and make no server call.
            default: {
                return null;
            }
        }

        return mapResultToSyncError(resultNonBlocking);
    }

    // Converts the last replayed result into an engine error. For example: a null result gives
    // NETWORK_ERROR; a NOT_LOGGED_IN error gives NOT_LOGGED_IN; no error with non-null data gives
    // null (success); and an error without data, or data and error both null, gives
    // QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY.
    private SyncError mapResultToSyncError(CommunityResultCompat<Unit> resultNonBlocking) {
        if (resultNonBlocking == null) {
            return SyncError.NETWORK_ERROR;
        } else if (resultNonBlocking.getError() != null && resultNonBlocking.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            return SyncError.NOT_LOGGED_IN;
        } else if (resultNonBlocking.getError() == null && resultNonBlocking.getData() != null) {
            return null;
        }
        return SyncError.QUEUE_FAILED_CONTINUE_SYNC_CLEAR_KEY;
    }

    // Tells the diff layer how to merge each collection field of a group. Insertion order is kept
    // by LinkedHashMap. Images merge by id object; activities, labels, participants and regions
    // use set merge.
    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        final Map<String, MergeStrategy> ret = new LinkedHashMap<>();
            ret.put("activities", MergeStrategy.SET_MERGE);
            ret.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
            ret.put("labels", MergeStrategy.SET_MERGE);
            ret.put("participants", MergeStrategy.SET_MERGE);
            ret.put("regions", MergeStrategy.SET_MERGE);
        return ret;
    }

    // Builds an unsaved group with a freshly generated local id, PRIVATE state, an empty activity
    // list, and the title from ARG_TITLE. The title is null when there is no bundle or no entry.
    // No meta is set here; createBlocking adds the timestamps.
    @NonNull
    @Override
    public SocialGroup newItem(@Nullable Bundle arguments) {
        String title = null;
        if (arguments != null) {
            title = arguments.getString(ARG_TITLE);
        }

        GroupState groupState = GroupState.PRIVATE;
        List<String> activities = Collections.emptyList();

        // The id is generated for this repository's type through SyncEngine.generateId.
        String localId = SyncEngine.generateId(getType());

        return SocialGroup.builder()
                .id(localId)
                .groupState(groupState)
                .activities(activities)
                .title(title)
                .build();
    }
    // Uploads one locally created group and returns the server's version as a ResultObject, or a
    // SyncError that tells the engine how to proceed. The order matters: validate, check the
    // author, prepare images, build the upload JSON, then call the server.
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode json, @NonNull String localId) {
        SocialGroup object = getDbJson().fromJson(json, SocialGroup.class);

        // A group that cannot be parsed or is not syncable is logged with its JSON and reported as
        // CONTINUE_WITH_OBJECT_ERROR.
        if (object == null || !SyncUtils.isSyncable(object)) {
            getSyncLogger().e(getClass().getSimpleName(),
                    "createObjectOnServer(): socialGroup is not valid: " + json.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // only objects by the local user or without an author are uploaded
        if (!RepositoryManager.instance(getOA().getContext()).getUserProfile().isLocalUserObject(object) && !RepositoryManager.instance(getOA().getContext()).utils().hasEmptyAuthor(object)) {
            // A group whose author is set to someone other than the local user yields
            // CONTINUE_BUT_REMOVE_OBJECT instead of an upload.
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": createObjectOnServer(id=" + SyncUtils.getLocalId(object) + "): removing object because it has" +
                            "an invalid author set" + json.toString());
            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        // The helper is created before the upload JSON, because that JSON takes its primary image
        // and image list from the helper.
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), object);

        // externalInfo carries the local id inside the group's meta, so the backend object keeps a
        // link to the local record.
        Meta newMeta = (object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder())
                .externalInfo(IdObject.builder().id(SyncUtils.getLocalId(object)).build()) // mark object as external object
                .build();

        // The id is cleared and localId is set to null, so the server assigns its own id. Images
        // are replaced by the helper's upload versions.
        ObjectNode uploadJson = SyncUtils.asUploadJson(object.newBuilder()
                .id(null) // remove local id
                .set("localId", null)
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .meta(newMeta) // set external info
                .build());

        CommunityResultCompat<SyncAnswer<SocialGroup>> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().createSocialGroup(uploadJson));

        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            // success
            getSyncLogger().d(getClass().getSimpleName(), "createObjectOnServer(): successfully created");

            // The created object comes from the server answer, so its id is the backend id used in
            // the ResultObject below.
            SocialGroup createdObject = result.getData().getObject();

            // preserve images from before
            createdObject = createdObject.newBuilder()
                    .images(imageUploadHelper.createResultImages(object))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(object))
                    .build();

            // The result holds the backend id, full and snippet JSON, and the meta lastModifiedAt
            // for the engine to store.
            return new SyncData<>(new ResultObject(createdObject.getId(),
                    getDbJson().asJson(createdObject),
                    getDbJson().asSnippetJson(createdObject),
                    SyncUtils.getMetaLastModifiedAt(createdObject)), null);
        } else if (result != null && result.getError() != null) {
            // Any result that carries an error ends up here. NOT_LOGGED_IN is passed through and
            // every other error becomes UNKNOWN_ERROR.
            SyncError error;
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                error = SyncError.NOT_LOGGED_IN;
            } else {
                error = SyncError.UNKNOWN_ERROR;
            }
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): session error: " + error.name());
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + uploadJson);
            return new SyncData<>(null, error);
        } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            // Reached when there is data with no created object and no error, but an error list is
            // present. It is logged and reported as CREATE_OR_UPDATE_ON_SERVER_FAILED.
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): api error: " +
                    Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + uploadJson);
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            // Covers a null result as well as data holding neither an object nor errors; both are
            // reported as NETWORK_ERROR.
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): network error: " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    // Loads every backend group id with its last-modified time for the engine to compare with
    // local records.
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResultCompat<IdListAnswer> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().loadSocialGroupIds());

        if (result != null && result.getData() != null) {
            IdListAnswer answer = result.getData();

            List<ResultIdObject> resultIds = new ArrayList<>();
            for (IdObject object : answer.getContents()) {
                // When the time is missing, the string missing_timestamp is used, so every
                // ResultIdObject gets a non-null value.
                String lastModifiedAt = SyncUtils.getLastModifiedAt(object);
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                resultIds.add(new ResultIdObject(object.getId(), lastModifiedAt));
            }

            getSyncLogger().d(getClass().getSimpleName(), "fetchAllIds(): loaded " + resultIds.size() + " ids");

            return new SyncData<>(resultIds, null);
        } else if (result != null && result.getError() != null
                && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            // Only a NOT_LOGGED_IN error is reported as such.
            getSyncLogger().e(getClass().getSimpleName(), "fetchAllIds(): error " + SyncError.NOT_LOGGED_IN.name());
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            // Any other failure, including a null result or a different error, is reported as
            // NETWORK_ERROR.
            getSyncLogger().e(getClass().getSimpleName(), "fetchAllIds(): error " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    // Loads full groups for the given ids in one request and wraps each group with its JSON,
    // snippet JSON and meta lastModifiedAt. Errors map as in fetchAllIds.
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        CommunityResultCompat<List<SocialGroup>> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().loadSocialGroups(ids));

        if (result != null && result.getData() != null) {
            List<SocialGroup> objects = result.getData();
            List<ResultObject> resultObjects = new ArrayList<>();
            for (SocialGroup object : objects) {
                // Each ResultObject is keyed by the id from the server object, not by the position
                // in the requested list.
                resultObjects.add(new ResultObject(object.getId(),
                        getDbJson().asJson(object),
                        getDbJson().asSnippetJson(object),
                        SyncUtils.getMetaLastModifiedAt(object)));
            }

            getSyncLogger().d(getClass().getSimpleName(), "fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids");

            return new SyncData<>(resultObjects, null);
        } else if (result != null && result.getError() != null
                && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), "fetchObjectsFromServer(): error " + SyncError.NOT_LOGGED_IN.name());
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), "fetchObjectsFromServer(): error " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    // Uploads the full stored group under the given id. The patches and forLastModifiedAt
    // arguments are not read. Results and errors map the same way as in createObjectOnServer.
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode json, @NonNull List<SyncPatch> patches,
                                                       @NonNull String forLastModifiedAt) {
        SocialGroup object = getDbJson().fromJson(json, SocialGroup.class);

        // An unparsable or non-syncable group is logged and reported as
        // CONTINUE_WITH_OBJECT_ERROR.
        if (object == null || !SyncUtils.isSyncable(object)) {
            getSyncLogger().e(getClass().getSimpleName(),
                    "updateObjectOnServer(id=" + id + "): socialGroup is not valid: " + json.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), object);

        // externalInfo is set to null, unlike the create path, which stores the local id there.
        Meta newMeta = (object.getMeta() != null ? object.getMeta().newBuilder() : Meta.builder())
                .externalInfo(null) // reset external info
                .build();

        // The id is kept, while localId is nulled and images come from the upload helper.
        ObjectNode uploadJson = SyncUtils.asUploadJson(object.newBuilder()
                .set("localId", null)
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .meta(newMeta)
                .build());

        CommunityResultCompat<SyncAnswer<SocialGroup>> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().updateSocialGroup(id, uploadJson));

        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            // success
            getSyncLogger().d(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): successfully updated");

            // Here createResultImages and createResultPrimaryImage receive the server-returned
            // object, whereas the create path passes the local one.
            SocialGroup updatedObject = result.getData().getObject();

            // preserve images from before
            updatedObject = updatedObject.newBuilder()
                    .images(imageUploadHelper.createResultImages(updatedObject))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(updatedObject))
                    .build();

            return new SyncData<>(new ResultObject(updatedObject.getId(),
                    getDbJson().asJson(updatedObject),
                    getDbJson().asSnippetJson(updatedObject),
                    SyncUtils.getMetaLastModifiedAt(updatedObject)), null);
        } else if (result != null && result.getError() != null) {
            // NOT_LOGGED_IN is kept and every other error becomes UNKNOWN_ERROR, with the upload
            // JSON logged.
            SyncError error;
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                error = SyncError.NOT_LOGGED_IN;
            } else {
                error = SyncError.UNKNOWN_ERROR;
            }
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): session error: " + error.name());
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): failed to upload: " + uploadJson);
            return new SyncData<>(null, error);
        } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): api error: " +
                    Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): failed to upload: " + uploadJson);
            // An error list in the answer without an updated object gives
            // CREATE_OR_UPDATE_ON_SERVER_FAILED.
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): network error: " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    // Deletes the group by backend id; the stored JSON is not used. Success needs non-null data
    // and returns a DeleteResultObject for that id with a null second argument.
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String backendId, @NonNull ObjectNode json) {
        CommunityResultCompat<Unit> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().deleteSocialGroup(backendId));

        // success
        if (result != null && result.getData() != null) {
            // A Unit value in the data marks success, since the delete answer carries no object.
            getSyncLogger().d(getClass().getSimpleName(), "deleteObjectOnServer(): successfully deleted " + backendId);
            return new SyncData<>(new DeleteResultObject(backendId, null), null);
        } else if (result != null && result.getError() != null
                && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error " + SyncError.NOT_LOGGED_IN.name());
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            // Every failure other than NOT_LOGGED_IN, including a null result, is reported as
            // NETWORK_ERROR.
            getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error " + SyncError.NETWORK_ERROR.name());
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }
}

/*
 * Stores Task objects for the synchronization engine: tasks are created and edited locally, loaded
 * page by page through the content API, and uploaded, fetched and deleted on the community
 * backend. Local edits go through createBlocking and updateBlocking, which stamp timestamps, hand
 * full and snippet JSON to the sync engine and broadcast the stored copy. The engine later calls
 * createObjectOnServer, updateObjectOnServer and deleteObjectOnServer to push those changes.
 * Before an upload, each related content's local id is swapped for its backend id, and the task is
 * skipped while any of them lacks one. After a successful server write, invalidateCachedObjects
 * clears cached data for the related content and requests a sync of the repository types that
 * content belongs to.
 */
package com.zendelix.sdk.api.sync;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.zendelix.sdk.R;

import kotlin.Unit;

/**
 * Synchronized Task storage with query support.
 */
@SuppressWarnings({"UnusedReturnValue"})
public class TasksRepository extends Repository<Task> {

    /**
     * The text to use as {@link Task.Builder#title(String)}
     *
     * @see Repository#newItem(Bundle)
     */
    public static final String ARG_TITLE = "title";

    /**
     * The value to use as {@link Task.Builder#isOpen(boolean)} (default is true)
     *
     * @see Repository#newItem(Bundle)
     */
    public static final String ARG_IS_OPEN = "is_open";

    /**
     * The {@link com.zendelix.sdk.objects.ooi.RelatedOoi}s to use as {@link Task.Builder#forContentList(List)}
     *
     * @see Repository#newItem(Bundle)
     * @see BundleUtils#getRelatedOois(Bundle, String)
     */
    public static final String ARG_RELATED_OOIS = "relatedOois";

    /**
     * The text to use as {@link Texts.Builder#longText(String)}
     * for {@link Task.Builder#texts(Texts)} and {@link Task.Builder#teaserText(String)}
     *
     * @see Repository#newItem(Bundle)
     */
    public static final String ARG_TEXT = "text";

    /**
     * The date of the inspection to use as {@link Task.Builder#dateOfInspection(String)}
     *
     * @see Repository#newItem(Bundle)
     */
    public static final String ARG_DATE_OF_INSPECTION = "dateOfInspection";

    // Hands the API entry point, the task type and the synchronization logger to the base
    // repository; the methods below read them back through getOA(), getType() and getSyncLogger().
    public TasksRepository(@NonNull OAX oa, @NonNull Logger synchronizationLogger) {
        super(oa, Type.TASKS, synchronizationLogger);
    }

    // Lists the task fields that get a specific merge strategy when two versions of a task are
    // combined. assignees, forContentList and labels are merged as sets, and images as an array of
    // id objects. Fields not named here are not given a strategy by this map. The LinkedHashMap
    // keeps the insertion order for any caller that iterates it.
    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        Map<String, MergeStrategy> mergeStrategies = new LinkedHashMap<>();
        mergeStrategies.put("assignees", MergeStrategy.SET_MERGE);
        mergeStrategies.put("forContentList", MergeStrategy.SET_MERGE);
        mergeStrategies.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
        mergeStrategies.put("labels", MergeStrategy.SET_MERGE);

        return mergeStrategies;
    }

    /**
     * Load the remaining information for the given query.
     *
     * @see #loadTasks(TasksRepositoryQuery, CachingOptions)
     * @see #loadTasks(TasksRepositoryQuery)
     */
    @NonNull
    public PageableRequest<Task> loadTasks(@NonNull TasksRepositoryQuery query) {
        // Delegates with null caching options, so the choice of caching is left to the loaders
        // called by the two-argument overload.
        return loadTasks(query, null);
    }

    /**
     * Load the remaining information for the given query.
     *
     * @see #loadTasks(TasksRepositoryQuery)
     * @see #loadTasks(TasksRepositoryQuery, CachingOptions)
     */
    @NonNull
    public PageableRequest<Task> loadTasks(@NonNull TasksRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // Builds a chained pager sized by query.mCount. For an index range, the second lambda
        // loads the ids of that block through newBlockQuery and loadIds. The first lambda then
        // turns those backend ids into full Task objects through the content API. The same caching
        // options are passed to both stages, so ids and contents follow one caching policy.
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                backendIds -> getOA().contents().loadTasks(backendIds, cachingOptions),
                (fromIndex, toIndex) -> loadIds(
                        query.newBlockQuery(fromIndex, toIndex),
                        cachingOptions
                )
        );
    }

    /**
     * Load the remaining information for the given query.
     *
     * @see #loadTaskSnippets(TasksRepositoryQuery, CachingOptions)
     * @see #loadTaskSnippets(TasksRepositoryQuery)
     */
    @NonNull
    public PageableRequest<TaskSnippet> loadTaskSnippets(@NonNull TasksRepositoryQuery query) {
        // Delegates with null caching options, like the single-argument loadTasks.
        return loadTaskSnippets(query, null);
    }

    /**
     * Load the remaining information for the given query.
     *
     * @see #loadTaskSnippets(TasksRepositoryQuery)
     * @see #loadTaskSnippets(TasksRepositoryQuery, CachingOptions)
     */
    @NonNull
    public PageableRequest<TaskSnippet> loadTaskSnippets(@NonNull TasksRepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        // Same chaining as loadTasks: ids of each block come from loadIds. The second stage,
        // however, asks the content API for TaskSnippet objects instead of full tasks.
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                backendIds -> getOA().contents().loadTaskSnippets(backendIds, cachingOptions),
                (fromIndex, toIndex) -> loadIds(
                        query.newBlockQuery(fromIndex, toIndex),
                        cachingOptions
                )
        );
    }

    @Override
    public boolean syncShouldStart(@NonNull SyncTrigger trigger) {
        // The boolean resource is checked first. Because && short-circuits, the base class check
        // for this trigger is not consulted at all when sync_enabled is false.
        boolean syncEnabled = getOA().getContext().getResources().getBoolean(R.bool.sync_enabled);

        return syncEnabled
                && super.syncShouldStart(trigger);
    }

    // Stores a new task through the sync engine and returns the stored copy. It returns null if
    // the task is not syncable or if the engine returns no node. On success, the cached id list is
    // refreshed and a create broadcast carries both the local and the backend id.
    @Nullable
    @Override
    public Task createBlocking(@NonNull Task item) {
        // Use the related content id for enqueueing the create operation
        RelatedOoi relatedOoi = null;
        // Only the first entry of forContentList is used. A null or empty list leaves relatedOoi
        // null, so the engine's create call receives a null related id.
        if (item.getForContentList() != null && !item.getForContentList().isEmpty()) {
            relatedOoi = item.getForContentList().get(0);
        }

        // Ooi syncability check
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        // Set timestamps
        Meta.Builder metaBuilder = (item.getMeta() != null)
                ? item.getMeta().newBuilder()
                : Meta.builder();

        // Starting from the existing meta and timestamp builders keeps every other field, such as
        // externalInfo, intact. Only createdAt and lastModifiedAt are changed below. When the task
        // has no meta or no timestamp, empty builders are used.
        Timestamp.Builder timestampBuilder = (item.getMeta() != null && item.getMeta().getTimestamp() != null)
                ? item.getMeta().getTimestamp().newBuilder()
                : Timestamp.builder();

        // The long text is copied into teaserText, so the teaser mirrors the full text. A task
        // with no texts gets a null teaser.
        String longText = (item.getTexts() == null) ? null : item.getTexts().getLong();
        // One timestamp value is used for createdAt, lastModifiedAt and the engine's create call,
        // so all three match exactly.
        String currentTimestamp = TimestampUtils.iso8601Timestamp();
        Task uploadItem = item.newBuilder()
                .meta(metaBuilder
                        .timestamp(timestampBuilder
                                .createdAt(currentTimestamp)
                                .lastModifiedAt(currentTimestamp)
                                .build())
                        .build())
                .teaserText(longText)
                .build();

        // The engine receives both the full JSON and the snippet JSON of the stamped copy. The
        // caller's item is not rebuilt; only uploadItem carries the new timestamps.
        ObjectNode objectNode = getSyncEngine().create(
                (relatedOoi != null) ? relatedOoi.getId() : null,
                getDbJson().asJson(uploadItem),
                getDbJson().asSnippetJson(uploadItem),
                currentTimestamp
        );
        // A null node means the engine stored nothing. In that case the method returns null
        // without refreshing ids or broadcasting.
        Task resultObject = (objectNode != null)
                ? getDbJson().fromJson(objectNode, Task.class)
                : null;

        if (resultObject != null) {
            // Unlike updateBlocking, a create changes the set of task ids, so the cached id list
            // is refreshed before the broadcast goes out.
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(resultObject), SyncUtils.getBackendId(resultObject));
        }

        return resultObject;
    }

    // Writes an edited task through the sync engine under its local id. It returns the stored
    // copy, or null if the task isn't syncable or the engine returns no node.
    @Nullable
    @Override
    public Task updateBlocking(@NonNull Task item) {
        // Ooi syncability check
        if (!SyncUtils.isSyncable(item)) {
            return null;
        }

        // Set new lastModifiedAt, but not a new createdAt
        Meta.Builder metaBuilder = (item.getMeta() != null)
                ? item.getMeta().newBuilder()
                : Meta.builder();

        // Only lastModifiedAt gets the current ISO 8601 time; createdAt is not set here, so an
        // existing value passes through the copied builder unchanged.
        Timestamp.Builder timestampBuilder = (item.getMeta() != null && item.getMeta().getTimestamp() != null)
                ? item.getMeta().getTimestamp().newBuilder()
                : Timestamp.builder();

        // Unlike createBlocking, teaserText is not recomputed from the long text, so an edited
        // long text leaves the stored teaser as it was.
        item = item.newBuilder()
                .meta(metaBuilder
                        .timestamp(timestampBuilder
                                .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                                .build())
                        .build())
                .build();

        // The engine is addressed by the local id read from the item, together with the new full
        // and snippet JSON.
        ObjectNode objectNode = getSyncEngine().update(SyncUtils.getLocalId(item),
                getDbJson().asJson(item),
                getDbJson().asSnippetJson(item)
        );
        Task resultObject = (objectNode != null)
                ? getDbJson().fromJson(objectNode, Task.class)
                : null;

        if (resultObject != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(resultObject), SyncUtils.getBackendId(resultObject));
        }

        return resultObject;
    }

    // Builds an unsaved task from optional bundle arguments. With a null bundle, the task gets an
    // empty title and isOpen set to true. It also gets no related oois, null long and teaser text,
    // and no inspection date. Nothing is stored; the result is meant to be passed to a create call
    // later.
    @SuppressLint("VisibleForTests")
    @NonNull
    @Override
    public Task newItem(@Nullable Bundle arguments) {
        String title = (arguments != null) ? arguments.getString(ARG_TITLE) : null;
        // isOpen defaults to true both for a null bundle and for a bundle without ARG_IS_OPEN. For
        // example, a bundle holding only ARG_TITLE yields an open task.
        boolean isOpen = (arguments == null) || arguments.getBoolean(ARG_IS_OPEN, true);

        List<RelatedOoi> relatedOois = (arguments != null) ? BundleUtils.getRelatedOois(arguments, ARG_RELATED_OOIS) : null;
        relatedOois = CollectionUtils.safeCopy(relatedOois);

        String text = (arguments != null) ? arguments.getString(ARG_TEXT) : null;

        String dateOfInspection = (arguments != null) ? arguments.getString(ARG_DATE_OF_INSPECTION) : null;

        // The generated id is derived from this repository's type. It is written both as id and as
        // the localId field of the new task.
        String localId = SyncEngine.generateId(getType());

        // A missing title becomes an empty string rather than null. The same text is used for the
        // long text and the teaser, matching what createBlocking later does.
        return Task.builder()
                .id(localId)
                .set("localId", localId)
                .title((title == null) ? "" : title)
                .isOpen(isOpen)
                .forContentList(relatedOois)
                .dateOfInspection(dateOfInspection)
                .texts(Texts.builder()
                        .longText(text)
                        .build())
                .teaserText(text)
                .build();
    }

    @Nullable
    @Override
    public SyncError handleQueue(@Nullable SyncEngineQueueStore.Tag tag, @NonNull String localId, @Nullable List<ObjectNode> pendingOperationNodes) {
        return null;
    }

    // Loads all task ids with their last-modified times from the community backend in one
    // synchronous call. The outcome is mapped to SyncData: the id list on success, NOT_LOGGED_IN
    // when the backend reports that error, and NETWORK_ERROR for anything else, including a null
    // result.
    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResultCompat<IdListAnswer> result = CommunityResultCompat.fromRequestSync(getOA()
                .cms()
                .communityAddon()
                .loadTaskIds());
        IdListAnswer idListAnswer = (result != null) ? result.getData() : null;
        if (idListAnswer != null) {
            List<ResultIdObject> resultIdObjects = new ArrayList<>();

            for (IdObject idObject : idListAnswer.getContents()) {
                String metaLastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // An id whose last-modified time is null gets the literal "missing_timestamp".
                // This way, ResultIdObject receives a non-null string in every case. For example,
                // an id object without a timestamp becomes (id, "missing_timestamp").
                metaLastModifiedAt = (metaLastModifiedAt != null) ? metaLastModifiedAt : "missing_timestamp";

                resultIdObjects.add(new ResultIdObject(idObject.getId(), metaLastModifiedAt));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + resultIdObjects.size() + " ids (ids = " + convertIdList(resultIdObjects) + ")");
            return new SyncData<>(resultIdObjects, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            // Only the NOT_LOGGED_IN error code is reported as such. Every other error code, and a
            // missing result, falls through to NETWORK_ERROR below.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    // Downloads the tasks for the given backend ids in one call. Each task is converted to a
    // ResultObject holding its id, full JSON, snippet JSON and meta lastModifiedAt. This is the
    // same shape that createObjectOnServer and updateObjectOnServer return. Errors are mapped as
    // in fetchAllIds.
    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        CommunityResultCompat<List<Task>> result = CommunityResultCompat.fromRequestSync(getOA()
                .cms()
                .communityAddon()
                .loadTasks(ids));
        List<Task> fetchedTasks = (result != null) ? result.getData() : null;
        if (fetchedTasks != null) {
            List<ResultObject> resultObjects = new ArrayList<>();

            for (Task task : fetchedTasks) {
                resultObjects.add(new ResultObject(task.getId(),
                        getDbJson().asJson(task),
                        getDbJson().asSnippetJson(task),
                        SyncUtils.getMetaLastModifiedAt(task)
                ));
            }

            // The log line pairs the number of converted tasks with the requested ids, so a
            // shortfall can be read from the sync log.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(resultObjects, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR (ids = " + Arrays.toString(ids.toArray()) + ")");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    // Uploads a locally created task and returns the server's copy for the engine to store. The
    // checks run in this order: the task must be syncable, its author must be the local user or
    // empty, and every related content must already have a backend id. A failure returns
    // CONTINUE_WITH_OBJECT_ERROR, except an invalid author, which returns
    // CONTINUE_BUT_REMOVE_OBJECT.
    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode objectNode,
                                                       @NonNull String uuid) {
        Task taskToUpload = getDbJson().fromJson(objectNode, Task.class);

        if (!SyncUtils.isSyncable(taskToUpload)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): task is not valid: " + objectNode.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Check for valid author
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        // Both an author matching the local user profile and an empty author pass. Any other
        // author ends the upload with CONTINUE_BUT_REMOVE_OBJECT.
        if (!(repositoryManager.getUserProfile().isLocalUserObject(taskToUpload) || repositoryManager.utils().hasEmptyAuthor(taskToUpload))) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + SyncUtils.getLocalId(taskToUpload) + "): removing object because it has" +
                    "an invalid author set" + objectNode.toString());
            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        List<RelatedOoi> originalRelatedContentList = taskToUpload.getForContentList();

        // Map local ids of related oois to backend ids, fails if one of them is not synced yet
        List<String> backendIds = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.asIdList(originalRelatedContentList));
        // The size comparison catches a partial mapping. With three related oois and only two
        // backend ids, the else branch at the end returns CONTINUE_WITH_OBJECT_ERROR and nothing
        // is sent.
        if (backendIds != null && backendIds.size() == originalRelatedContentList.size()) {
            List<RelatedOoi> correctedRelatedContentList = new ArrayList<>();

            // Entry i is paired with backend id i, relying on the mapped list following the order
            // of the input ids. Each entry keeps its other fields, swaps its id for the backend id
            // and has its localId cleared.
            for (int i = 0; i < originalRelatedContentList.size(); i++) {
                correctedRelatedContentList.add(originalRelatedContentList.get(i).newBuilder()
                        .set("localId", null)
                        .id(backendIds.get(i))
                        .build());
            }

            // The helper is created before the request and used again after it. It first supplies
            // the images to send, then rebuilds the images of the server's answer.
            ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), taskToUpload);

            // Move local id to the meta external info
            Meta.Builder metaBuilder = (taskToUpload.getMeta() != null) ? taskToUpload.getMeta().newBuilder() : Meta.builder();
            // Because id and localId are cleared in the upload below, externalInfo is the only
            // place where the request carries the task's local id.
            Meta updatedMeta = metaBuilder.externalInfo(IdObject.builder()
                            .id(SyncUtils.getLocalId(taskToUpload))
                            .build())
                    .build();

            // The JSON sent to createTask is built from a copy with mapped related content, upload
            // images and the new meta. The same JSON is written to the log if the upload fails.
            ObjectNode createAnswer = SyncUtils.asUploadJson(taskToUpload.newBuilder()
                    .id(null) // ID should not be set for create operations
                    // Set local id explicitly to null
                    .set("localId", null)
                    .images(imageUploadHelper.getUploadImages())
                    .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                    .forContentList(correctedRelatedContentList)
                    .meta(updatedMeta)
                    .build());

            CommunityResultCompat<SyncAnswer<Task>> taskUploadAnswer = CommunityResultCompat.fromRequestSync(getOA().cms()
                    .communityAddon()
                    .createTask(createAnswer));

            // Outcomes are checked in order. A returned object counts as success even if the
            // answer also lists errors. Otherwise a call-level error code comes before API errors
            // in the answer body, and anything else is treated as a network error.
            if (taskUploadAnswer != null && taskUploadAnswer.getData() != null && taskUploadAnswer.getData().getObject() != null) {
                // A new object was successfully created, return it.
                SyncAnswer<Task> uploadTaskAnswer = taskUploadAnswer.getData();
                Task resultTask = uploadTaskAnswer.getObject();
                getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + resultTask.getId() + "): successfully created");
                // The image fields in the server's answer are replaced with the ones the helper
                // derives from it, before the task is cached or returned.
                resultTask = resultTask.newBuilder()
                        .images(imageUploadHelper.createResultImages(resultTask))
                        .primaryImage(imageUploadHelper.createResultPrimaryImage(resultTask))
                        .build();

                // Invalidation runs before the result is returned, so cached related content and
                // dependent repositories are refreshed as soon as the server holds the task.
                invalidateCachedObjects(resultTask);

                return new SyncData<>(new ResultObject(resultTask.getId(),
                        getDbJson().asJson(resultTask),
                        getDbJson().asSnippetJson(resultTask),
                        SyncUtils.getMetaLastModifiedAt(resultTask)
                ), null);
            } else if (taskUploadAnswer != null && taskUploadAnswer.getError() != null) {
                SyncError syncError;
                // Only NOT_LOGGED_IN is preserved; every other call-level error code is reported
                // as UNKNOWN_ERROR.
                if (taskUploadAnswer.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                    syncError = SyncError.NOT_LOGGED_IN;
                } else {
                    syncError = SyncError.UNKNOWN_ERROR;
                }
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): session error: " + syncError.name());
                getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + createAnswer);
                return new SyncData<>(null, syncError);
            } else if (taskUploadAnswer != null && taskUploadAnswer.getData() != null && taskUploadAnswer.getData().getErrors() != null) {
                // Errors listed inside the answer body are logged together with the sent JSON and
                // reported as CREATE_OR_UPDATE_ON_SERVER_FAILED.
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): api error: " + Arrays.toString(taskUploadAnswer.getData().getErrors().toArray(new BaseAnswer.Error[0])));
                getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + createAnswer);
                return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
            } else {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");
                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        } else {
            // Reached when the mapping is null or shorter than the related list. The task is not
            // sent, and the object error lets the engine continue with other objects.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier
                    + ": createObjectOnServer(): one of the related oois is not synced yet - skipping task upload");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
    }

    // Pushes an edited task to the backend under backendId. It uses the same validation,
    // related-id mapping, image handling and outcome mapping as createObjectOnServer, but without
    // the author check. Its result has the same ResultObject shape, built from the server's
    // answer.
    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String backendId,
                                                       @NonNull ObjectNode objectNode,
                                                       @NonNull List<SyncPatch> appliedPatches,
                                                       @NonNull String uuid) {
        Task taskToUpload = getDbJson().fromJson(objectNode, Task.class);

        if (!SyncUtils.isSyncable(taskToUpload)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): task is not valid: " + objectNode.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        List<RelatedOoi> originalRelatedContentList = taskToUpload.getForContentList();

        // Map local ids of related oois to backend ids, fails if one of them is not synced yet
        List<String> backendIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.asIdList(originalRelatedContentList));
        // As in createObjectOnServer, a null mapping or one with fewer backend ids than related
        // entries skips the upload with CONTINUE_WITH_OBJECT_ERROR.
        if (backendIds != null && backendIds.size() == originalRelatedContentList.size()) {
            List<RelatedOoi> correctedRelatedContentList = new ArrayList<>();

            // Entry i receives backend id i and loses its localId, so the request refers to
            // related content only by backend ids.
            for (int i = 0; i < originalRelatedContentList.size(); i++) {
                correctedRelatedContentList.add(originalRelatedContentList.get(i).newBuilder()
                        .set("localId", null)
                        .id(backendIds.get(i))
                        .build());
            }

            ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), taskToUpload);

            // Clear external info from the request body
            Meta.Builder metaBuilder = (taskToUpload.getMeta() != null) ? taskToUpload.getMeta().newBuilder() : Meta.builder();
            // createObjectOnServer fills externalInfo with the local id. Here it is set to null,
            // so an update does not resend that value.
            Meta updatedMeta = metaBuilder.externalInfo(null).build();

            // Unlike creation, the task's id is kept. The backend id is also passed separately to
            // updateTask as the target.
            ObjectNode createAnswer = SyncUtils.asUploadJson(taskToUpload.newBuilder()
                    // Set local id explicitly to null
                    .set("localId", null)
                    .images(imageUploadHelper.getUploadImages())
                    .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                    .forContentList(correctedRelatedContentList)
                    .meta(updatedMeta)
                    .build());

            CommunityResultCompat<SyncAnswer<Task>> taskUploadAnswer = CommunityResultCompat.fromRequestSync(getOA().cms()
                    .communityAddon()
                    .updateTask(backendId, createAnswer));

            // The same order of checks as in createObjectOnServer applies: a returned object wins,
            // then call-level errors, then API errors in the body, then a network error.
            if (taskUploadAnswer != null && taskUploadAnswer.getData() != null && taskUploadAnswer.getData().getObject() != null) {
                // The update succeeded, return the updated object.
                getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): successfully created");
                SyncAnswer<Task> uploadTaskAnswer = taskUploadAnswer.getData();
                Task resultTask = uploadTaskAnswer.getObject();
                // Images are rebuilt from the server's answer by the helper that prepared the
                // upload, so both steps use the same helper instance.
                resultTask = resultTask.newBuilder()
                        .images(imageUploadHelper.createResultImages(resultTask))
                        .primaryImage(imageUploadHelper.createResultPrimaryImage(resultTask))
                        .build();

                invalidateCachedObjects(resultTask);

                return new SyncData<>(new ResultObject(resultTask.getId(),
                        getDbJson().asJson(resultTask),
                        getDbJson().asSnippetJson(resultTask),
                        SyncUtils.getMetaLastModifiedAt(resultTask)
                ), null);
            } else if (taskUploadAnswer != null && taskUploadAnswer.getError() != null) {
                SyncError syncError;
                // Only NOT_LOGGED_IN is kept; any other call-level error code becomes
                // UNKNOWN_ERROR.
                if (taskUploadAnswer.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                    syncError = SyncError.NOT_LOGGED_IN;
                } else {
                    syncError = SyncError.UNKNOWN_ERROR;
                }
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): session error: " + syncError.name());
                getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + backendId + "): failed to upload: " + createAnswer);
                return new SyncData<>(null, syncError);
            } else if (taskUploadAnswer != null && taskUploadAnswer.getData() != null && taskUploadAnswer.getData().getErrors() != null) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): api error: " + Arrays.toString(taskUploadAnswer.getData().getErrors().toArray(new BaseAnswer.Error[0])));
                getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + backendId + "): failed to upload: " + createAnswer);
                return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
            } else {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): network error: NETWORK_ERROR");
                return new SyncData<>(null, SyncError.NETWORK_ERROR);
            }
        } else {
            // The task stays local because at least one related content has no backend id yet.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + backendId + "): related ooi is not synced yet - skipping task upload");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
    }

    // Deletes the task on the backend. Any non-null answer data counts as success. The stored JSON
    // is optional: when it is given and converts to a non-null Task, that task's related content
    // caches are invalidated; otherwise invalidation is skipped but the delete still succeeds.
    // Errors are mapped as in fetchAllIds.
    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String backendId, @Nullable ObjectNode objectNode) {
        CommunityResultCompat<Unit> deleteAnswer = CommunityResultCompat.fromRequestSync(getOA()
                .cms()
                .communityAddon()
                .deleteTask(backendId));

        if (deleteAnswer != null && deleteAnswer.getData() != null) {
            if (objectNode != null) {
                Task taskToDelete = getDbJson().fromJson(objectNode, Task.class);

                if (taskToDelete != null) {
                    invalidateCachedObjects(taskToDelete);
                }
            }

            // A task delete was successful, return it.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(): successfully deleted " + backendId);
            // The deleted backend id is reported back, with null as the second value of the result
            // object.
            return new SyncData<>(new DeleteResultObject(backendId, null), null);
        } else if (deleteAnswer != null && deleteAnswer.getError() != null
                && deleteAnswer.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {

            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + backendId + "): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + backendId + "): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public Class<Task> getObjectClass() {
        // The base repository receives the concrete model class from here.
        return Task.class;
    }

    // Clears the caches affected by a task change on the server. For each related content, it
    // invalidates the cached ooi, the cached ooi with its type, and the cached task list of that
    // content sorted by creation time. Each invalidation waits for completion through sync(). It
    // then maps the related backend ids to local ids, derives a repository type from each local
    // id, and requests one sync for all types found.
    private void invalidateCachedObjects(@NonNull Task task) {
        List<String> ids = new ArrayList<>();
        for (RelatedOoi relatedOoi : task.getForContentList()) {
            ids.add(relatedOoi.getId());

            getOA().communityX().synchronization()
                    .invalidateCachedOoi(relatedOoi.getId())
                    .sync();
            getOA().communityX().synchronization()
                    .invalidateCachedOoiWithType(relatedOoi.getId(), relatedOoi.getType())
                    .sync();
            // Only the task list of the related content sorted by CREATED_AT is invalidated. Lists
            // kept under other sort orders are not touched here.
            getOA().communityX().synchronization()
                    .invalidateCachedRelatedContentIds(
                            relatedOoi.getId(),
                            RelatedQuery.builder()
                                    .id(relatedOoi.getId())
                                    .type(RelatedQuery.Type.TASKS)
                                    .sortBy(RelatedQuery.SortBy.CREATED_AT)
                                    .build()
                    )
                    .sync();
        }

        // Invalidate related oois as well, use the sync repository manager to figure
        // out which lists are containing related oois.
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        // A related backend id can map to several local ids, so each value is a set. A null map
        // skips the sync request entirely.
        @SuppressWarnings("ConstantConditions")
        Map<String, Set<String>> backendIdToLocalIdsMap = repositoryManager.mapBackendIdsToLocalIds(ids);
        if (backendIdToLocalIdsMap != null) {
            // The HashSet keeps each type once. For example, two related items of the same type
            // add a single entry to the sync request.
            Set<Type> relatedOfTypes = new HashSet<>();
            for (Set<String> localIds : backendIdToLocalIdsMap.values()) {
                for (String localId : localIds) {
                    // Local ids for which Type.fromId returns null add no type.
                    Type relatedOfType = Type.fromId(localId);
                    if (relatedOfType != null) {
                        relatedOfTypes.add(relatedOfType);
                    }
                }
            }

            if (!relatedOfTypes.isEmpty()) {
                // One requestSync call covers all collected types, and nothing is requested when
                // the set is empty.
                repositoryManager.requestSync(relatedOfTypes.toArray(new Type[0]));
            }
        }
    }

}

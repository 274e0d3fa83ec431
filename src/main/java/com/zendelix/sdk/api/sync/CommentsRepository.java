/*
 * Connects locally stored comments in the sync engine with the server's comment synchronization
 * endpoints. On the upload path, a stored comment is validated and its related-OOI id is mapped
 * from a local to a backend id. Its images are swapped for upload images before a blocking request
 * is sent, and the answer is folded into a SyncData that carries either a ResultObject or a
 * SyncError telling the engine how to go on. Every successful server write or delete of a parsed
 * comment goes through invalidateCachedObjects, which clears cached related OOIs and
 * related-content id lists and asks the RepositoryManager to sync the affected local types. Local
 * edits take the other path: newItem builds a fresh comment from Bundle arguments, and
 * createBlocking and updateBlocking stamp timestamps, write into the sync engine store and send
 * broadcasts.
 */
package com.zendelix.sdk.api.sync;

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
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncEngineObjectStoreQueryResult;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * Comments repository for the sync engine.
 */
public class CommentsRepository extends Repository<Comment> {

    /**
     * Bundle keys read by newItem; callers building the arguments Bundle must use these exact
     * keys, and any missing key falls back to that field's default in newItem.
     */
    public static final String ARG_RELATED_OOI = "relatedOoi";
    public static final String ARG_ASSESSMENT = "assessment";
    public static final String ARG_TEXT = "text";
    public static final String ARG_EXPERIENCED_AT = "experiencedAt";
    public static final String ARG_LABEL = "label";

    /**
     * Registers the repository under Type.COMMENTS, the type that SyncEngine.generateId uses in
     * newItem to generate local ids and that the type-based log messages print through
     * mIdentifier.
     */
    public CommentsRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.COMMENTS, syncLogger);
    }

    /**
     * Checks run in a fixed order: syncability, then authorship, then the related-OOI mapping, and
     * only after those does anything touch images or the network. The server answer is then read
     * as success, session error, API error and finally network error, so a result carrying both
     * data and an error is treated as a success.
     */
    @Override
    @Nullable
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode objectNode, @Nullable String localId) {
        // The stored JSON is parsed into a Comment; isSyncable in the next check is what guards
        // the later comment.getFor() calls on this object.
        Comment comment = getDbJson().fromJson(objectNode, Comment.class);

        // Check if the db comment is valid
        if (!SyncUtils.isSyncable(comment)) {
            getSyncLogger().e(
                getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer(): comment is not valid: " + objectNode.toString()
            );
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        // Remove the comment unless the local user is its author or the author is empty
        if (!RepositoryManager.instance(getOA().getContext()).getUserProfile().isLocalUserObject(comment) &&
            !RepositoryManager.instance(getOA().getContext()).utils().hasEmptyAuthor(comment)) {
            // Reached only when the comment's author is neither the local user nor empty, so
            // comments written by other users are never uploaded from this device.
            getSyncLogger().e(
                getClass().getSimpleName(),
                getType().mIdentifier +
                    ": createObjectOnServer(id=" + SyncUtils.getLocalId(comment) + "): removing object because it has" +
                    "an invalid author set" + objectNode.toString()
            );
            // Unlike the validity failures, this error code asks the engine to remove the local
            // object, not just to report an error for it.
            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        // Overwrite the for id with the backend related ooi id
        List<String> mappedRelatedOoiIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(
            CollectionUtils.wrap(comment.getFor().getId()));
        // The mapping is asked for exactly one id, so anything but a single result means the
        // related OOI has no backend id yet. For example, a comment on a locally created tour that
        // has not been uploaded gets null or an empty list here, and the comment upload is skipped
        // with an object error.
        if (mappedRelatedOoiIds == null || mappedRelatedOoiIds.size() != 1) {
            getSyncLogger().e(
                getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer(): related ooi is not synced yet - skipping comment" +
                    " upload");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The same helper is used twice: once to produce the images sent in the upload, and again
        // after the response to turn the server's images back into result images. It therefore has
        // to be created before the request and kept until the success branch.
        ImageUploadHelper imageHelper = ImageUploadHelper.createBlocking(getOA().getContext(), comment);

        // Existing meta fields are kept, but externalInfo is replaced by an IdObject that holds
        // the comment's local id. updateObjectOnServer instead clears externalInfo.
        Meta.Builder metaBuilder = comment.getMeta() != null ? comment.getMeta().newBuilder() : Meta.builder();
        Meta meta = metaBuilder
            .externalInfo(
                IdObject.builder()
                    .id(SyncUtils.getLocalId(comment))
                    .build())
            .build();

        // The upload carries no id and no localId, its images come from the helper, and its
        // for-OOI keeps all fields except the id, which is replaced by the single mapped backend
        // id.
        Comment newComment = comment.newBuilder()
            .id(null)
            .set("localId", null)
            .images(imageHelper.getUploadImages())
            .primaryImage(imageHelper.getUploadPrimaryImage())
            .forOoi(comment.getFor().newBuilder()
                .id(CollectionUtils.unwrap(mappedRelatedOoiIds))
                .build())
            .meta(meta)
            .build();
        ObjectNode uploadJson = SyncUtils.asUploadJson(newComment);
        // fromRequestSync blocks the calling thread until the request finishes, and its result may
        // be null. Every branch below checks for null first, so a null result reaches the final
        // network-error return.
        CommunityResultCompat<SyncAnswer<Comment>> result =
            CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().createComment(uploadJson));

        // Parse success
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            // The returned object holds the backend id assigned by the server, which becomes the
            // ResultObject id below.
            Comment resultComment = result.getData().getObject();
            getSyncLogger().d(
                getClass().getSimpleName(),
                getType().mIdentifier + ": createObjectOnServer(id=" + resultComment.getId() + "): successfully created"
            );
            // Replace the upload images with the result images
            resultComment = resultComment.newBuilder()
                .images(imageHelper.createResultImages(resultComment))
                .primaryImage(imageHelper.createResultPrimaryImage(resultComment))
                .build();
            // Invalidation runs after the images are rewritten and before returning, so the
            // related OOI's cached data and comment lists are cleared as soon as the server has
            // the comment.
            invalidateCachedObjects(resultComment);
            // The engine stores the server id, the full DB JSON, the snippet JSON and the server's
            // last-modified timestamp, all built from the image-corrected result comment.
            return new SyncData<>(
                new ResultObject(
                    resultComment.getId(),
                    getDbJson().asJson(resultComment),
                    getDbJson().asSnippetJson(resultComment),
                    SyncUtils.getMetaLastModifiedAt(resultComment)),
                null);
        }

        // Parse session error
        if (result != null && result.getError() != null) {
            // Only NOT_LOGGED_IN keeps its own code; every other session error collapses into
            // UNKNOWN_ERROR.
            SyncError error = result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN ?
                SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;

            getSyncLogger().e(
                getClass().getSimpleName(),
                "createObjectOnServer(): session error: " + error.name()
            );
            getSyncLogger().e(
                getClass().getSimpleName(),
                "createObjectOnServer(): failed to upload: " + uploadJson);

            return new SyncData<>(null, error);
        }

        // Parse API error
        if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            getSyncLogger().e(
                getClass().getSimpleName(),
                "createObjectOnServer(): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(
                getClass().getSimpleName(),
                "createObjectOnServer(): failed to upload: " + uploadJson);

            // API errors arrive inside the data with no object, so they are reported as a failed
            // create and kept apart from network errors.
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        // Everything else is a network error
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR"
        );
        // Null results, and data that has neither an object nor an error list, both end here.
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Success is any non-null data, whatever it contains. Caches are invalidated only when the
     * caller passes the stored node and it parses into a Comment, because the for-OOI to
     * invalidate can only be read from that comment.
     */
    @Override
    @Nullable
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @Nullable ObjectNode dbNode) {
        CommunityResultCompat<?> result =
            CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().deleteComment(id));

        // Parse success
        if (result != null && result.getData() != null) {
            if (dbNode != null) {
                Comment comment = getDbJson().fromJson(dbNode, Comment.class);
                if (comment != null) {
                    invalidateCachedObjects(comment);
                }
            }
            getSyncLogger().d(
                getClass().getSimpleName(),
                getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): successfully deleted"
            );
            return new SyncData<>(new DeleteResultObject(id, null), null);
        }

        // Parse session error
        if (result != null && result.getError() != null) {
            // Session errors other than NOT_LOGGED_IN are not returned here; they fall through and
            // are reported as NETWORK_ERROR.
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(
                    getClass().getSimpleName(),
                    getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NOT_LOGGED_IN"
                );
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
        }

        // Everything else is a network error
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": deleteObjectOnServer(id=" + id + "): error NETWORK_ERROR"
        );
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Loads the backend ids of the user's comments together with their last-modified timestamps,
     * for the engine to compare with stored objects. As in the other server calls, only
     * NOT_LOGGED_IN is told apart, and every other failure becomes NETWORK_ERROR.
     */
    @Override
    @Nullable
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResultCompat<IdListAnswer> result =
            CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadCommentIds());

        // Parse success
        if (result != null && result.getData() != null) {
            List<ResultIdObject> resultIds = new ArrayList<>();
            for (com.zendelix.sdk.objects.IdObject idObject : result.getData().getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // An id without a modification timestamp gets the fixed string
                // "missing_timestamp", so it stays in the list and ResultIdObject never receives a
                // null timestamp.
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                resultIds.add(new ResultIdObject(idObject.getId(), lastModifiedAt));
            }
            getSyncLogger().d(
                getClass().getSimpleName(),
                getType().mIdentifier + ": fetchAllIds(): loaded " + resultIds.size() + " ids (ids = " + convertIdList(resultIds) + ")"
            );
            return new SyncData<>(resultIds, null);
        }

        // Parse session error
        if (result != null && result.getError() != null) {
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(
                    getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN"
                );
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
        }

        // Everything else is a network error
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR"
        );
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Loads full comments for the given backend ids and converts each one into a ResultObject with
     * DB JSON, snippet JSON and last-modified time, the same shape createObjectOnServer returns.
     * The result list holds whatever the server returned, so its size can differ from the number
     * of requested ids.
     */
    @Override
    @Nullable
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        CommunityResultCompat<List<Comment>> result =
            CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadComments(ids));

        // Parse success
        if (result != null && result.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();
            for (Comment comment : result.getData()) {
                resultObjects.add(
                    new ResultObject(
                        comment.getId(),
                        getDbJson().asJson(comment),
                        getDbJson().asSnippetJson(comment),
                        SyncUtils.getMetaLastModifiedAt(comment)
                    )
                );
            }
            // The count logged is the number of objects returned, while the id list logged is the
            // one requested; comparing the two shows any ids the server did not return.
            getSyncLogger().d(
                getClass().getSimpleName(),
                getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids (ids = " + Arrays.toString(
                    ids.toArray()) + ")"
            );
            return new SyncData<>(resultObjects, null);
        }

        // Parse session error
        if (result != null && result.getError() != null) {
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(
                    getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN"
                );
                return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
            }
        }

        // Everything else is a network error
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR"
        );
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Returns the backend id and the assessment of a local comment for an OOI or {@code null} if no such
     * comment was found.
     *
     * @param forBackendOrLocalId the for id as backend or as local id
     */
    @Nullable
    public Pair<String, Double> getAssessmentFor(@NonNull String forBackendOrLocalId) {
        // Works only on the local store and never calls the server. The given id is first turned
        // into a backend id if possible, and the store is then queried for comments on that OOI
        // that have a positive assessment.
        long start = System.currentTimeMillis();

        // Get backend id
        String backendOrLocalForId = null;
        Map<String, String> backendIds = RepositoryManager.instance(getOA().getContext())
            .mapLocalIdsToBackendIds(CollectionUtils.wrap(forBackendOrLocalId));
        // If the id has no backend mapping, or the mapping fails, the given id is used unchanged.
        // For example, "b1" that maps to nothing is queried as "b1", while a local id mapped to
        // "b1" is also queried as "b1".
        if (backendIds != null) {
            backendOrLocalForId = backendIds.get(forBackendOrLocalId);
        }
        if (backendOrLocalForId == null) {
            backendOrLocalForId = forBackendOrLocalId;
        }

        // Build query
        Set<String> selectedDoubleProperties = new HashSet<>();
        selectedDoubleProperties.add("json.assessment");

        Map<String, String> equalStringProperties = new HashMap<>();
        equalStringProperties.put("json.for.id", backendOrLocalForId);

        Map<String, Double> greaterThanDoubleProperties = new HashMap<>();
        greaterThanDoubleProperties.put("json.assessment", 0d);

        // The query selects only the backendId string and the json.assessment double, for rows
        // whose json.for.id equals the resolved id and whose assessment is greater than 0.
        SyncEngineObjectStoreQuery query = SyncEngineObjectStoreQuery.builder()
            .selectedStringProperties(CollectionUtils.wrapInSet("backendId"))
            .selectedDoubleProperties(selectedDoubleProperties)
            .equalStringProperties(equalStringProperties)
            .greaterThanDoubleProperties(greaterThanDoubleProperties)
            .build();

        List<SyncEngineObjectStoreQueryResult> queryResults = getSyncEngine().query(query);
        long duration = System.currentTimeMillis() - start;

        // Return result
        String id = queryResults != null && !queryResults.isEmpty() ? queryResults.get(0).getString("backendId") : null;
        Double assessment =
            queryResults != null && !queryResults.isEmpty() ? queryResults.get(0).getDouble("json.assessment") : null;
        // A match whose backendId is null, such as a comment not yet uploaded, yields null just
        // like no match at all; the assessment > 0 check repeats the query's filter on the
        // returned value.
        return id != null && assessment != null && assessment > 0 ? new Pair<>(id, assessment) : null;
    }

    @NonNull
    @Override
    public Class<Comment> getObjectClass() {
        return Comment.class;
    }

    @Override
    public SyncError handleQueue(@Nullable SyncEngineQueueStore.Tag queueTag, @Nullable String id, @NonNull List<ObjectNode> dbQueue) {
        return null;
    }

    /**
     * Loads comment snippets matching the given query from the server but not from the local db.
     *
     * @param query   the query with parameters
     * @return A pageable request for the comment snippets.
     */
    public PageableRequest<CommentSnippet> loadCommentSnippets(@NonNull final CommentsRepositoryQuery query) {
        // Same as the two-argument overload with null caching options.
        return loadCommentSnippets(query, null);
    }

    /**
     * Loads comments matching the given query from the server but not from the local db.
     *
     * @param query   the query with parameters
     * @return A pageable request for the comments.
     */
    public PageableRequest<Comment> loadComments(@NonNull final CommentsRepositoryQuery query) {
        // Same as the two-argument overload with null caching options.
        return loadComments(query, null);
    }

    /**
     * Loads comment snippets matching the given query from the server but not from the local db.
     *
     * @param query          the query with parameters
     * @param cachingOptions the caching options, may be {@code null}
     * @return A pageable request for the comment snippets.
     */
    public PageableRequest<CommentSnippet> loadCommentSnippets(@NonNull final CommentsRepositoryQuery query,
                                                               @Nullable final CachingOptions cachingOptions) {
        // The factory receives two stages: for each block, loadIds runs a copy of the query
        // narrowed by newBlockQuery to (start, count) to get ids, and the other lambda resolves
        // those ids into snippets through the contents API. The same cachingOptions is passed to
        // both stages.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            ids -> getOA().contents().loadCommentSnippets(ids, cachingOptions),
            (start, count) -> loadIds(query.newBlockQuery(start, count), cachingOptions));
    }

    /**
     * Loads comments matching the given query from the server but not from the local db.
     *
     * @param query          the query with parameters
     * @param cachingOptions the caching options, may be {@code null}
     * @return A pageable request for the comments.
     */
    public PageableRequest<Comment> loadComments(@NonNull final CommentsRepositoryQuery query,
                                                 @Nullable final CachingOptions cachingOptions) {
        // Built the same way as loadCommentSnippets, except that the ids are resolved into full
        // comments instead of snippets.
        return RequestFactory.createChainedPagerRequest(
            query.mCount,
            ids -> getOA().contents().loadComments(ids, cachingOptions),
            (start, count) -> loadIds(query.newBlockQuery(start, count), cachingOptions));
    }

    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // LinkedHashMap keeps the field order given here. Answers and labels are merged as sets,
        // and images are merged as arrays of id objects.
        Map<String, MergeStrategy> mergeStrategies = new LinkedHashMap<>();
        mergeStrategies.put("answers", MergeStrategy.SET_MERGE);
        mergeStrategies.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
        mergeStrategies.put("labels", MergeStrategy.SET_MERGE);
        return mergeStrategies;
    }

    /**
     * Follows the same steps as createObjectOnServer, with four differences: there is no author
     * check, the comment keeps its backend id, meta.externalInfo is cleared, and the request goes
     * to updateComment for the given id. The result is read in the same order: success, session
     * error, API error, network error.
     */
    @Override
    @Nullable
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode objectNode, @Nullable List<SyncPatch> previousPatches, @Nullable String patchId) {
        Comment comment = getDbJson().fromJson(objectNode, Comment.class);

        // Check if the db comment is valid
        if (!SyncUtils.isSyncable(comment)) {
            getSyncLogger().e(
                getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): comment is not valid: " + objectNode.toString()
            );
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Overwrite the for id with the backend related ooi id
        List<String> mappedRelatedOoiIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(
            CollectionUtils.wrap(comment.getFor().getId()));
        // As in createObjectOnServer, the related OOI must map to exactly one backend id, or this
        // update is skipped with an object error.
        if (mappedRelatedOoiIds == null || mappedRelatedOoiIds.size() != 1) {
            getSyncLogger().e(
                getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): related ooi is not synced yet - skipping" +
                    " comment upload");
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        ImageUploadHelper imageHelper = ImageUploadHelper.createBlocking(getOA().getContext(), comment);

        Meta.Builder metaBuilder = comment.getMeta() != null ? comment.getMeta().newBuilder() : Meta.builder();
        Meta meta = metaBuilder
            .externalInfo(null)
            .build();

        // Unlike create, id is not nulled here, so the uploaded JSON still holds the comment's id
        // next to the id passed to updateComment.
        Comment newComment = comment.newBuilder()
            .set("localId", null)
            .images(imageHelper.getUploadImages())
            .primaryImage(imageHelper.getUploadPrimaryImage())
            .forOoi(comment.getFor().newBuilder()
                .id(CollectionUtils.unwrap(mappedRelatedOoiIds))
                .build())
            .meta(meta)
            .build();
        ObjectNode uploadJson = SyncUtils.asUploadJson(newComment);
        CommunityResultCompat<SyncAnswer<Comment>> result = CommunityResultCompat.fromRequestSync(
            getOA().communityX().synchronization().updateComment(id, uploadJson));

        // Parse success
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            getSyncLogger().d(
                getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): successfully created"
            );
            // The image fields of the server's copy are rebuilt through the helper created before
            // the request, then invalidateCachedObjects clears caches for its for-OOI.
            Comment resultComment = result.getData().getObject();
            // Replace the upload images with the result images
            resultComment = resultComment.newBuilder()
                .images(imageHelper.createResultImages(resultComment))
                .primaryImage(imageHelper.createResultPrimaryImage(resultComment))
                .build();
            invalidateCachedObjects(resultComment);
            return new SyncData<>(new ResultObject(resultComment.getId(),
                getDbJson().asJson(resultComment),
                getDbJson().asSnippetJson(resultComment),
                SyncUtils.getMetaLastModifiedAt(resultComment)), null);
        }

        // Parse session error
        if (result != null && result.getError() != null) {
            // Mapped the same way as in createObjectOnServer: NOT_LOGGED_IN is kept and every
            // other session error becomes UNKNOWN_ERROR.
            SyncError error = result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN ?
                SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;

            getSyncLogger().e(
                getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): session error: " + error.name()
            );
            getSyncLogger().e(
                getClass().getSimpleName(),
                "updateObjectOnServer(id=" + id + "): failed to upload: " + uploadJson);

            return new SyncData<>(null, error);
        }

        // Parse API error
        if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            getSyncLogger().e(
                getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(
                    result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(
                getClass().getSimpleName(),
                "updateObjectOnServer(id=" + id + "): failed to upload: " + uploadJson);

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        // Everything else is a network error
        getSyncLogger().e(
            getClass().getSimpleName(),
            getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): network error: NETWORK_ERROR"
        );
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Stores a new comment only in the local sync engine; the upload happens later through
     * createObjectOnServer. Returns null if the comment is not syncable or the engine returns no
     * node.
     */
    @Nullable
    @Override
    public Comment createBlocking(@Nullable Comment content) {
        if (!SyncUtils.isSyncable(content)) {
            return null;
        }
        // Update timestamps
        Meta.Builder metaBuilder = content.getMeta() != null ? content.getMeta().newBuilder() : Meta.builder();
        // Existing meta and timestamp fields are kept, and only createdAt and lastModifiedAt are
        // overwritten.
        Timestamp.Builder timestampBuilder = content.getMeta() != null && content.getMeta().getTimestamp() != null ?
            content.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        // The teaser is rebuilt from the long text, so a comment without texts gets a null teaser.
        String longTeaser = content.getTexts() != null ? content.getTexts().getLong() : null;
        // A single timestamp is taken once and used for createdAt, lastModifiedAt and the engine's
        // create call, so all three always match.
        String currentDate = TimestampUtils.iso8601Timestamp();
        content = content.newBuilder()
            .meta(
                metaBuilder
                    .timestamp(
                        timestampBuilder
                            .createdAt(currentDate)
                            .lastModifiedAt(currentDate)
                            .build())
                    .build())
            .teaserText(longTeaser)
            .build();

        // The engine receives the for-OOI id first, then the DB JSON and snippet JSON of the
        // timestamped comment.
        ObjectNode resultNode = getSyncEngine().create(
            content.getFor().getId(),
            getDbJson().asJson(content),
            getDbJson().asSnippetJson(content),
            currentDate);
        Comment result = null;
        if (resultNode != null) {
            result = getDbJson().fromJson(resultNode, Comment.class);
        }
        // The cached id list is refreshed before the create broadcast is sent, and both happen
        // only when the engine returned a node that parsed into a Comment.
        if (result != null) {
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }
        return result;
    }

    /**
     * Every cache step calls .sync() and so blocks the calling thread. The for-OOI is invalidated
     * both by id alone and by id with its type. If the invalidated OOI is itself a comment, its
     * own for-OOI is invalidated the same way, which covers an answer to a comment.
     */
    private void invalidateCachedObjects(@NonNull Comment comment) {
        // Invalidate cached for ooi
        OoiDetailed relatedOoi = getOA().communityX().synchronization().invalidateCachedOoi(comment.getFor().getId()).sync();
        getOA().communityX().synchronization().invalidateCachedOoiWithType(comment.getFor().getId(), comment.getFor().getType()).sync();

        // Invalidate cached images and content ids
        List<String> invalidateOois = new ArrayList<>();
        invalidateOois.add(comment.getFor().getId());
        // If the related ooi is itself a comment, also invalidate the ooi it belongs to
        if (relatedOoi != null && relatedOoi.getType() == OoiType.COMMENT) {
            Comment answer = (Comment) relatedOoi;
            getOA().communityX().synchronization().invalidateCachedOoi(answer.getFor().getId()).sync();
            getOA().communityX().synchronization().invalidateCachedOoiWithType(answer.getFor().getId(), answer.getFor().getType()).sync();
            invalidateOois.add(answer.getFor().getId());
        }

        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        // The backend ids are mapped to local ids, and Type.fromId finds each local id's
        // repository type. The HashSet removes duplicates, so if the for-OOI and its parent map to
        // local ids of the same type, that type is requested once. Local ids with no known type
        // are skipped.
        Map<String, Set<String>> localIds = repositoryManager.mapBackendIdsToLocalIds(invalidateOois);
        if (localIds != null && !localIds.isEmpty()) {
            Set<Type> types = new HashSet<>();
            for (Set<String> ids : localIds.values()) {
                if (ids != null) {
                    for (String localId : ids) {
                        Type type = Type.fromId(localId);
                        if (type != null) {
                            types.add(type);
                        }
                    }
                }
            }
            // requestSync is called only when at least one type was found, and then once for all
            // of them.
            if (!types.isEmpty()) {
                repositoryManager.requestSync(types.toArray(new Type[0]));
            }
        }
        // For each collected backend id, four related-content id lists sorted by creation date are
        // cleared: reviews, comments, questions and community images.
        for (String backendId : invalidateOois) {
            getOA().communityX().synchronization().invalidateCachedRelatedContentIds(
                backendId,
                RelatedQuery.builder()
                    .id(backendId)
                    .type(RelatedQuery.Type.REVIEWS)
                    .sortBy(RelatedQuery.SortBy.CREATED_AT)
                    .build()
            ).sync();
            getOA().communityX().synchronization().invalidateCachedRelatedContentIds(
                backendId,
                RelatedQuery.builder()
                    .id(backendId)
                    .type(RelatedQuery.Type.COMMENTS)
                    .sortBy(RelatedQuery.SortBy.CREATED_AT)
                    .build()
            ).sync();
            getOA().communityX().synchronization().invalidateCachedRelatedContentIds(
                backendId,
                RelatedQuery.builder()
                    .id(backendId)
                    .type(RelatedQuery.Type.QUESTIONS)
                    .sortBy(RelatedQuery.SortBy.CREATED_AT)
                    .build()
            ).sync();
            getOA().communityX().synchronization().invalidateCachedRelatedContentIds(
                backendId,
                RelatedQuery.builder()
                    .id(backendId)
                    .type(RelatedQuery.Type.COMMUNITY_IMAGES)
                    .sortBy(RelatedQuery.SortBy.CREATED_AT)
                    .build()
            ).sync();
        }

    }

    /**
     * Builds an in-memory comment without storing it. Its id and localId are the same freshly
     * generated local id, and its title is copied from the related OOI.
     */
    @NonNull
    @Override
    public Comment newItem(@Nullable Bundle arguments) {
        RelatedOoi relatedOoi = arguments != null ? BundleUtils.getRelatedOoi(arguments, ARG_RELATED_OOI) : null;
        // NaN marks a missing assessment, which becomes 0. Any other value is rounded to an int,
        // so 3.6 becomes 4 and 2.4 becomes 2.
        double assessment = arguments != null ? arguments.getDouble(ARG_ASSESSMENT, Double.NaN) : Double.NaN;
        String text = arguments != null ? arguments.getString(ARG_TEXT, null) : null;
        // -1 marks a missing experiencedAt, which leaves the field null. Any other value is
        // formatted by TimestampUtils.iso8601Timestamp.
        long experiencedAt = arguments != null ? arguments.getLong(ARG_EXPERIENCED_AT, -1) : -1;
        // The Label is read as a Serializable, so the caller must have stored a Label under this
        // key.
        Label label = arguments != null ? (Label) arguments.getSerializable(ARG_LABEL) : null;

        // The single text argument becomes both the long text and the teaser text.
        String localId = SyncEngine.generateId(getType());
        return Comment.builder()
            .id(localId)
            .set("localId", localId)
            .title(relatedOoi != null ? relatedOoi.getTitle() : null)
            .forOoi(relatedOoi)
            .assessment(Double.isNaN(assessment) ? 0 : (int) Math.round(assessment))
            .addLabel(label)
            .experiencedAt(experiencedAt != -1 ? TimestampUtils.iso8601Timestamp(experiencedAt) : null)
            .texts(Texts.builder()
                .longText(text)
                .build())
            .teaserText(text)
            .build();
    }

    /**
     * Only lastModifiedAt is set to the current time, and createdAt and the teaser stay as they
     * are. The engine updates the record by the comment's local id. Unlike createBlocking, the
     * cached id list is not refreshed; the update broadcast is sent only if the engine returned a
     * node that parsed into a Comment.
     */
    @Nullable
    @Override
    public Comment updateBlocking(@Nullable Comment content) {
        if (!SyncUtils.isSyncable(content)) {
            return null;
        }
        Meta.Builder metaBuilder = content.getMeta() != null ? content.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestampBuilder = content.getMeta() != null && content.getMeta().getTimestamp() != null ?
            content.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        content = content.newBuilder()
            .meta(
                metaBuilder
                    .timestamp(
                        timestampBuilder
                            .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                            .build()
                    )
                    .build())
            .build();
        ObjectNode resultNode = getSyncEngine().update(
            SyncUtils.getLocalId(content),
            getDbJson().asJson(content),
            getDbJson().asSnippetJson(content));
        Comment result = null;
        if (resultNode != null) {
            result = getDbJson().fromJson(resultNode, Comment.class);
        }
        if (result != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }
        return result;
    }

}

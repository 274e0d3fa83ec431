/*
 * Keeps facility objects in step between local storage and the community backend. createBlocking
 * and updateBlocking stamp the meta timestamps, hand full and snippet JSON to the sync engine, and
 * broadcast the change when it returns an object. The server-side overrides call the community
 * addon synchronously and wrap each outcome in a SyncData that carries either a result or a
 * SyncError. Before an upload, image and document helpers split attachments into ones already
 * mapped to backend ids, which are sent, and local-only ones, which are put back into the server's
 * answer at their old positions. The paged loaders chain an id query with a content load.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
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
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import com.zendelix.sdk.R;

public class FacilitiesRepository extends Repository<Facility> {
    /**
     * newItem uses DEFAULT_CATEGORY_ID when the options bundle is null or has no category id.
     */
    public static final String DEFAULT_CATEGORY_ID = "4502";
    public static final String SIGNPOST_CATEGORY_ID = "4501";
    /**
     * Bundle keys that newItem reads; a missing title stays null and a missing category title
     * becomes an empty string.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_CATEGORY_ID = "category_id";
    public static final String ARG_CATEGORY_TITLE = "category_title";

    public FacilitiesRepository(OAX oa, Logger logger) {
        super(oa, Type.FACILITIES, logger);
    }

    @Override
    public Class<Facility> getObjectClass() {
        return Facility.class;
    }

    @Override
    public Facility createBlocking(Facility item) {
        if (!SyncUtils.isSyncable(item))
            return null;


        Meta.Builder metaBuilder = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestampBuilder = item.getMeta() != null && item.getMeta().getTimestamp() != null ? item.getMeta().getTimestamp()
                .newBuilder() : Timestamp.builder();
        String time = TimestampUtils.iso8601Timestamp();
        // On a new object createdAt and lastModifiedAt get the same instant, and that instant is
        // also passed to the sync engine below.
        timestampBuilder.createdAt(time).lastModifiedAt(time);

        item = item.newBuilder().meta(metaBuilder.timestamp(timestampBuilder.build()).build()).build();
        // The first argument is null and the stored result comes back as JSON; a null JSON gives a
        // null return with no cache refresh and no broadcast.
        ObjectNode json = getSyncEngine().create(null, getDbJson().asJson(item), getDbJson().asSnippetJson(item), time);
        Facility remoteItem = json != null ? getDbJson().fromJson(json, Facility.class) : null;

        if (remoteItem != null) {
            // Only a successful create refreshes the cached ids before listeners are told about
            // the new local and backend id pair.
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(remoteItem), SyncUtils.getBackendId(remoteItem));
        }

        return remoteItem;
    }

    @NonNull
    @Override
    public Facility newItem(@Nullable Bundle options) {
        String title = options != null ? options.getString(ARG_TITLE) : null;
        String categoryId = options != null ? options.getString(ARG_CATEGORY_ID, DEFAULT_CATEGORY_ID) : DEFAULT_CATEGORY_ID;
        String categoryTitle = options != null ? options.getString(ARG_CATEGORY_TITLE, "") : "";

        // The generated id is written both as id and as the "localId" field, so both hold the same
        // value until a server upload.
        String id = SyncEngine.generateId(getType());

        Facility.Builder tourBuilder = Facility.builder()
                .id(id)
                .set("localId", id)
                .title(title)
                .category(Category.builder().id(categoryId).title(categoryTitle).ooiType(OoiType.FACILITY).build());

        return tourBuilder.build();
    }

    @Override
    public Facility updateBlocking(Facility item) {
        if (!SyncUtils.isSyncable(item))
            return null;

        Meta.Builder metaBuilder = item.getMeta() != null ? item.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestampBuilder = item.getMeta() != null && item.getMeta().getTimestamp() != null ? item.getMeta().getTimestamp()
                .newBuilder() : Timestamp.builder();
        String time = TimestampUtils.iso8601Timestamp();
        timestampBuilder.lastModifiedAt(time);

        item = item.newBuilder().meta(metaBuilder.timestamp(timestampBuilder.build()).build()).build();
        // The update is keyed by the item's local id, not its backend id.
        ObjectNode json = getSyncEngine().update(SyncUtils.getLocalId(item), getDbJson().asJson(item), getDbJson().asSnippetJson(item));
        Facility remoteItem = json != null ? getDbJson().fromJson(json, Facility.class) : null;

        if (remoteItem != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(remoteItem), SyncUtils.getBackendId(remoteItem));
        }

        return remoteItem;
    }

    public PageableRequest<Facility> loadFacilities(final FacilitiesRepositoryQuery query) {
        // Delegates with null caching options.
        return loadFacilities(query, null);
    }

    @NonNull
    public PageableRequest<Facility> loadFacilities(final FacilitiesRepositoryQuery query, @Nullable final CachingOptions cachingOptions) {
        // The pager gets the total from query.mCount. For each block it first loads ids through
        // query.newBlockQuery(skip, limit), then loads the full facilities for those ids, and both
        // steps use the same caching options.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                ids -> getOA()
                        .contents()
                        .loadFacilities(ids, cachingOptions),
                (skip, limit) -> loadIds(query.newBlockQuery(skip, limit), cachingOptions));
    }

    public PageableRequest<FacilitySnippet> loadFacilitySnippets(final FacilitiesRepositoryQuery query) {
        return loadFacilitySnippets(query, null);
    }

    @NonNull
    public PageableRequest<FacilitySnippet> loadFacilitySnippets(final FacilitiesRepositoryQuery query,
            @Nullable final CachingOptions cachingOptions) {
        // Same two-step paging as loadFacilities, but the second step loads snippets instead of
        // full objects.
        return RequestFactory.createChainedPagerRequest(query.mCount,
                ids -> getOA()
                        .contents()
                        .loadFacilitySnippets(ids, cachingOptions),
                (skip, limit) -> loadIds(query.newBlockQuery(skip, limit), cachingOptions));
    }

    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @NonNull String backendId, @Nullable List<ObjectNode> arguments) {
        // Returns null for every tag, backend id and argument list; no queued entry is processed
        // by this repository.
        return null;
    }

    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // LinkedHashMap keeps the insertion order below. Documents and images merge as arrays of
        // id objects, and the other listed fields merge as sets.
        Map<String, MergeStrategy> strategies = new LinkedHashMap<>();
        strategies.put("activities", MergeStrategy.SET_MERGE);
        strategies.put("documents", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
        strategies.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
        strategies.put("labels", MergeStrategy.SET_MERGE);
        strategies.put("mapContentOptions", MergeStrategy.SET_MERGE);
        strategies.put("recommendations", MergeStrategy.SET_MERGE);
        strategies.put("responsiblePersons", MergeStrategy.SET_MERGE);
        strategies.put("touristicWays", MergeStrategy.SET_MERGE);
        return strategies;
    }

    @Override
    public boolean syncShouldStart(SyncTrigger trigger) {
        // The resource flag is checked first, so when it is false the superclass check is never
        // run.
        return getOA().getContext().getResources().getBoolean(R.bool.sync_enabled) && super.syncShouldStart(trigger);
    }

    // Api calls

    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode json, @NonNull String localId) {
        // The stored JSON is parsed back into a Facility so the validity, author and attachment
        // checks work on typed fields.
        Facility facility = getDbJson().fromJson(json, Facility.class);

        if (!SyncUtils.isSyncable(facility)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): facility is not valid: "
                    + json.toString());
            // An invalid object returns CONTINUE_WITH_OBJECT_ERROR at once, with no network call.
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        boolean isLocalUser = repositoryManager.getUserProfile().isLocalUserObject(facility);
        // The upload goes on only when the object belongs to the local user or has an empty
        // author; any other author returns CONTINUE_BUT_REMOVE_OBJECT.
        if (!isLocalUser && !repositoryManager.utils().hasEmptyAuthor(facility)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + SyncUtils.getLocalId(
                    facility) + "): removing object because it has" +
                    "an invalid author set" + json.toString());
            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        // The helpers are built from the unchanged facility, so their split of attachments follows
        // the local list order.
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), facility);
        DocumentUploadHelper documentUploadHelper = DocumentUploadHelper.createBlocking(getOA().getContext(), facility);

        Meta.Builder metaBuilder = facility.getMeta() != null ? facility.getMeta().newBuilder() : Meta.builder();
        // The local id goes to the server inside meta.externalInfo, because the id fields are
        // cleared just below.
        Meta meta = metaBuilder.externalInfo(IdObject.builder().id(SyncUtils.getLocalId(facility)).build()).build();

        // id and localId are set to null for the create call. Images and documents are swapped for
        // only the backend-mapped ones, so local-only attachments are not part of this request.
        Facility postFacility = facility.newBuilder()
                .id(null)
                .set("localId", null)
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .documents(documentUploadHelper.getUploadDocuments())
                .meta(meta).build();

        ObjectNode uploadJson = SyncUtils.asUploadJson(postFacility);
        // The request runs synchronously; a null result, or data that has neither an object nor
        // errors, ends in the NETWORK_ERROR branch.
        CommunityResultCompat<SyncAnswer<Facility>> communityResult = CommunityResultCompat.fromRequestSync(getOA().cms()
                .communityAddon()
                .createFacility(uploadJson));

        // Success needs a non-null result, data and object, and this is checked before any error
        // field.
        if (communityResult != null && communityResult.getData() != null && communityResult.getData().getObject() != null) {
            Facility resultFacility = communityResult.getData().getObject();
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + resultFacility.getId() + "): successfully created");

            // The local-only attachments held back from the upload are put back into the server's
            // lists at their original indexes, so the stored object still references them.
            resultFacility = resultFacility.newBuilder()
                    .images(imageUploadHelper.createResultImages(resultFacility))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(resultFacility))
                    .documents(documentUploadHelper.createResultDocuments(resultFacility))
                    .build();

            // The result is keyed by the backend id the server assigned, with full JSON, snippet
            // JSON and the meta last-modified time.
            return new SyncData<>(new ResultObject(resultFacility.getId(), getDbJson().asJson(resultFacility),
                    getDbJson().asSnippetJson(resultFacility), SyncUtils.getMetaLastModifiedAt(resultFacility)), null);
        }

        // Other errors

        if (communityResult != null && communityResult.getError() != null) {
            // Only the NOT_LOGGED_IN session error keeps its meaning; every other session error
            // becomes UNKNOWN_ERROR.
            SyncError error = CommunityResultCompat.Error.NOT_LOGGED_IN == communityResult.getError() ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): session error: " + error.name());
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + uploadJson);
            return new SyncData<>(null, error);
        } else if (communityResult != null && communityResult.getData() != null && communityResult.getData().getErrors() != null) {
            // API errors from the server map to CREATE_OR_UPDATE_ON_SERVER_FAILED, and the payload
            // that was sent is logged as well.
            getSyncLogger().e(getClass().getSimpleName(),
                    "createObjectOnServer(): api error: " + Arrays.toString(communityResult.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + uploadJson);
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            // Reached when the result is null or its data carries neither an object nor errors.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode json, @Nullable List<SyncPatch> diff,
            @NonNull String baseCommit) {
        // Unlike createObjectOnServer there is no author check here. The diff and baseCommit
        // arguments are not read, and the full object is sent.
        Facility facility = getDbJson().fromJson(json, Facility.class);

        if (!SyncUtils.isSyncable(facility)) {
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): facility is not valid: " + json.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The attachment split works the same way as in create, so the server receives only
        // backend-mapped images and documents.
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), facility);
        DocumentUploadHelper documentUploadHelper = DocumentUploadHelper.createBlocking(getOA().getContext(), facility);

        Meta.Builder metaBuilder = facility.getMeta() != null ? facility.getMeta().newBuilder() : Meta.builder();
        // externalInfo is cleared before an update, whereas a create sets it to the local id.
        Meta meta = metaBuilder.externalInfo(null).build();

        // The id is kept, because the server addresses the object by the id argument, and only
        // localId is cleared.
        Facility postFacility = facility.newBuilder()
                .set("localId", null)
                .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                .images(imageUploadHelper.getUploadImages())
                .documents(documentUploadHelper.getUploadDocuments())
                .meta(meta).build();
        ObjectNode uploadJson = SyncUtils.asUploadJson(postFacility);
        CommunityResultCompat<SyncAnswer<Facility>> communityResult = CommunityResultCompat.fromRequestSync(getOA().cms()
                .communityAddon()
                .updateFacility(id, uploadJson));

        // On success the held-back local attachments are merged back in the same way as after a
        // create.
        if (communityResult != null && communityResult.getData() != null && communityResult.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): successfully updated");

            Facility resultFacility = communityResult.getData().getObject();

            resultFacility = resultFacility.newBuilder()
                    .images(imageUploadHelper.createResultImages(resultFacility))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(resultFacility))
                    .documents(documentUploadHelper.createResultDocuments(resultFacility))
                    .build();

            return new SyncData<>(new ResultObject(resultFacility.getId(), getDbJson().asJson(resultFacility),
                    getDbJson().asSnippetJson(resultFacility), SyncUtils.getMetaLastModifiedAt(resultFacility)), null);
        }

        if (communityResult != null && communityResult.getError() != null) {
            // Maps the session error the same way as create: NOT_LOGGED_IN or UNKNOWN_ERROR.
            SyncError error = CommunityResultCompat.Error.NOT_LOGGED_IN == communityResult.getError() ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): session error: " + error.name());
            return new SyncData<>(null, error);
        } else if (communityResult != null && communityResult.getData() != null && communityResult.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): api error: "
                            + Arrays.toString(communityResult.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {

            // A null result, or data without an object or errors, is reported as a network error.
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String backendId, @Nullable ObjectNode json) {
        // The answer is untyped, and the json argument is not used. Any non-null data counts as a
        // successful delete, whatever it contains.
        CommunityResultCompat communityAnswer = CommunityResultCompat.fromRequestSync(getOA().cms()
                .communityAddon()
                .deleteFacility(backendId));

        if (communityAnswer != null && communityAnswer.getData() != null) {
            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": deleteObjectOnServer(id=" + backendId + "): successfully deleted");

            // The delete result carries the backend id that was asked for, with null as its second
            // value.
            return new SyncData<>(new DeleteResultObject(backendId, null), null);
        } else if (communityAnswer != null && communityAnswer.getError() != null
                && communityAnswer.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            // Only NOT_LOGGED_IN is reported as such; every other failure, including other session
            // errors, becomes NETWORK_ERROR.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + backendId + "): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + backendId + "): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // Loads every facility id the backend returns, with the last-modified time of each one.
        CommunityResultCompat<IdListAnswer> communityAnswer = CommunityResultCompat.fromRequestSync(getOA().cms()
                .communityAddon()
                .loadFacilityIds());

        if (communityAnswer != null && communityAnswer.getData() != null) {
            List<IdObject> ids = communityAnswer.getData().getContents();
            List<ResultIdObject> result = new ArrayList<>();

            for (IdObject id : ids) {
                // An id with no last-modified time gets the literal "missing_timestamp" in place
                // of a null, so each ResultIdObject has a non-null timestamp.
                String timestamp = SyncUtils.getLastModifiedAt(id) != null ? SyncUtils.getLastModifiedAt(id) : "missing_timestamp";
                result.add(new ResultIdObject(id.getId(), timestamp));
            }

            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchAllIds(): loaded " + result.size() + " ids (ids = " + convertIdList(result) + ")");

            // An empty id list still counts as success and returns an empty list.
            return new SyncData<>(result, null);
        } else if (communityAnswer != null && communityAnswer.getError() != null
                && communityAnswer.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        // Fetches the requested facilities in one synchronous call and turns them into
        // ResultObjects.
        CommunityResultCompat<List<Facility>> communityAnswer = CommunityResultCompat.fromRequestSync(getOA().cms()
                .communityAddon()
                .loadFacilities(ids));

        if (communityAnswer != null && communityAnswer.getData() != null) {
            List<Facility> facilities = communityAnswer.getData();
            List<ResultObject> result = new ArrayList<>();

            long timeBefore = System.currentTimeMillis();
            // Both conversions run in bulk, and their durations are logged in milliseconds from
            // System.currentTimeMillis.
            List<ObjectNode> fullJsons = getDbJson().asJsons(facilities);
            long timeAfter = System.currentTimeMillis();
            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": Converting objects back to json took " + (timeAfter - timeBefore));

            timeBefore = System.currentTimeMillis();
            List<ObjectNode> snippetJsons = getDbJson().asSnippetJson(facilities);
            timeAfter = System.currentTimeMillis();
            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": Converting objects to snippet-json took " + (timeAfter - timeBefore));

            // Pairs the lists by index, so this loop needs asJsons and asSnippetJson to return one
            // entry per facility, in the same order as facilities.
            for (int i = 0; i < facilities.size(); i++) {
                Facility facility = facilities.get(i);
                result.add(new ResultObject(facility.getId(), fullJsons.get(i), snippetJsons.get(i), SyncUtils.getMetaLastModifiedAt(facility)));
            }

            // The count is the number of objects returned, while the id list shown is the one that
            // was requested; the two can differ.
            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + result.size() + " ids (ids = " + Arrays.toString(
                            ids.toArray()) + ")");

            return new SyncData<>(result, null);
        } else if (communityAnswer != null && communityAnswer.getError() != null
                && communityAnswer.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Holds a facility's documents split in two: first, the ones with no backend id yet, by
     * original index; second, the ones rewritten to their backend id, by original index.
     */
    public static class DocumentUploadHelper {
        private final Pair<Map<Integer, Document>, Map<Integer, Document>> mSeparatedDocuments;
        private final Context mContext;

        /**
         * The split happens in the constructor, and it calls size() on facility.getDocuments(), so
         * that list must not be null.
         */
        private DocumentUploadHelper(Context context, Facility facility) {
            mContext = context;
            mSeparatedDocuments = separateLocalAndBackendDocuments(facility.getDocuments());
        }

        /**
         * Builds the helper at once on the calling thread; the backend id lookups run inside the
         * constructor.
         */
        public static DocumentUploadHelper createBlocking(final Context context, final Facility facility) {
            return new DocumentUploadHelper(context, facility);
        }

        /**
         * Splits the list into two maps:
         * One containing the documents that still have to be uploaded to the backend to get their final backend ID and one that contains the documents
         * that are already mapped to their final backend ID. The positions in the original list are kept as map index.
         */
        private Pair<Map<Integer, Document>, Map<Integer, Document>> separateLocalAndBackendDocuments(List<Document> documents) {
            LinkedHashMap<Integer, Document> localDocuments = new LinkedHashMap<>();
            LinkedHashMap<Integer, Document> remoteDocuments = new LinkedHashMap<>();
            // i is the position in the facility's list, and both maps are filled in ascending i,
            // so their iteration order matches the original order.
            for (int i = 0; i < documents.size(); i++) {
                Document document = documents.get(i);
                String localId = SyncUtils.getLocalId(document);
                String remoteId = SyncUtils.getBackendId(document);
                // A document with neither id ends up in neither map, so it is neither uploaded nor
                // restored by createResultDocuments.
                if (localId == null && remoteId == null) {
                    continue;
                }

                // When there is no backend id, or the backend id just repeats the local id, the
                // documents sync engine is asked to map the local id to a backend id.
                if (remoteId == null || remoteId.equals(localId)) {
                    remoteId = RepositoryManager.instance(mContext).getDocuments().getSyncEngine().mapLocalIdToBackendId(localId);
                }

                // If the lookup gives nothing, a local-style id, or the local id again, the
                // document is held back as local only.
                if (remoteId == null || SyncUtils.isLocalId(remoteId) || remoteId.equals(localId)) {
                    // We need to upload this document to the backend to get a final id
                    localDocuments.put(i, document);
                } else {
                    // A mapped document is rewritten with the backend id, a null localId and a
                    // null externalInfo, so it matches the shape of the facility upload.
                    Meta.Builder metaBuilder = document.getMeta() != null ? document.getMeta().newBuilder() : Meta.builder();
                    Meta meta = metaBuilder.externalInfo(null).build();
                    Document remoteDocument = document.newBuilder().set("localId", null).id(remoteId).meta(meta).build();
                    remoteDocuments.put(i, remoteDocument);
                }
            }

            return new Pair<>(localDocuments, remoteDocuments);
        }

        /**
         * Starts from the server's documents and inserts each held-back local document at its
         * original index, clamped to the range [0, size]. Example: the server returns [d0, d2] and
         * the local map is {1: d1}, which gives min(max(0, 1), 2) = 1 and the list [d0, d1, d2]. A
         * local index of 5 on a two-item list is appended at position 2.
         */
        public List<Document> createResultDocuments(Facility result) {
            List<Document> resultImages = new ArrayList<>(result.getDocuments());
            for (Map.Entry<Integer, Document> entry : mSeparatedDocuments.getFirst().entrySet()) {
                int index = entry.getKey();
                Document document = entry.getValue();
                // Entries come in ascending index order, so earlier inserts shift later positions
                // just as they were in the original list.
                resultImages.add(Math.min(Math.max(0, index), resultImages.size()), document);
            }
            return resultImages;
        }

        public List<Document> getUploadDocuments() {
            // Returns a new list of the backend-mapped documents in original order, with the
            // local-only ones left out.
            return new ArrayList<>(mSeparatedDocuments.getSecond().values());
        }
    }
}

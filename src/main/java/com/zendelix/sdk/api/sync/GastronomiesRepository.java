/*
 * Connects gastronomy objects to the generic sync repository. It offers paged loaders that pair an
 * id-block query with a content call, and it implements the server callbacks the sync engine
 * invokes: fetch all ids, fetch objects, create, update and delete. It also handles local create
 * and update, which stamp meta timestamps and pass full and snippet JSON to the sync engine. The
 * fetch and delete callbacks map results the same way: data present gives a success SyncData,
 * NOT_LOGGED_IN gives SyncError.NOT_LOGGED_IN, and anything else gives NETWORK_ERROR. Create and
 * update build a separate upload copy through ImageUploadHelper and map the server's images back
 * into the stored result.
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
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zendelix.sdk.R;

/**
 * A synchronization repository for gastronomies.
 */
@SuppressLint("LogNotTimber")
public class GastronomiesRepository extends Repository<Gastronomy> {

    /**
     * Bundle keys read by newItem; the value under ARG_TEXT fills both the teaser text and the
     * long text.
     */
    public static final String ARG_TITLE = "title";
    public static final String ARG_TEXT = "text";
    public static final String ARG_LOCATION = "location";

    /**
     * Registers this repository as Type.GASTRONOMIES; getType() later returns it for log prefixes
     * and for local id generation in newItem.
     */
    public GastronomiesRepository(final OAX oa, final Logger syncLogger) {
        super(oa, Type.GASTRONOMIES, syncLogger);
    }

    //
    // Per-instance API

    /**
     * Calls {@link #loadGastronomies(GastronomiesRepositoryQuery, CachingOptions)}
     * with the given options and no caching options.
     *
     * @param options The query options.
     */
    public PageableRequest<Gastronomy> loadGastronomies(@NonNull final GastronomiesRepositoryQuery options) {
        // Passing null means no caching options reach either the id query or the content call.
        return loadGastronomies(options, null);
    }

    /**
     * Calls {@link #loadGastronomySnippets(GastronomiesRepositoryQuery, CachingOptions)}
     * with the given options and no caching options.
     *
     * @param options The query options.
     */
    public PageableRequest<GastronomySnippet> loadGastronomySnippets(@NonNull final GastronomiesRepositoryQuery options) {
        return loadGastronomySnippets(options, null);
    }

    /**
     * Loads gastronomies.
     *
     * @param options The query options.
     * @param cachingOptions Optional caching options.
     */
    @NonNull
    @SuppressWarnings({"WeakerAccess", "unused"})
    public PageableRequest<Gastronomy> loadGastronomies(@NonNull final GastronomiesRepositoryQuery options,
            @Nullable final CachingOptions cachingOptions) {
        // The pager gets options.mCount, an id loader that asks loadIds for the block at a given
        // offset and count via options.newBlockQuery, and a loader that resolves its input into
        // gastronomies through the contents API. The same cachingOptions is passed to both stages.
        return RequestFactory.createChainedPagerRequest(options.mCount,
                urls -> getOA().contents().loadGastronomies(urls, cachingOptions),
                (offset, count) -> loadIds(options.newBlockQuery(offset, count), cachingOptions));
    }

    /**
     * Loads gastronomy snippets.
     *
     * @param options The query options.
     * @param cachingOptions Optional caching options.
     */
    @NonNull
    @SuppressWarnings({"WeakerAccess", "unused"})
    public PageableRequest<GastronomySnippet> loadGastronomySnippets(@NonNull final GastronomiesRepositoryQuery options,
            @Nullable final CachingOptions cachingOptions) {
        // Same paging as loadGastronomies; only the final content call differs, loading snippets
        // instead of full objects.
        return RequestFactory.createChainedPagerRequest(options.mCount,
                urls -> getOA().contents().loadGastronomySnippets(urls, cachingOptions),
                (offset, count) -> loadIds(options.newBlockQuery(offset, count), cachingOptions));
    }

    // Per-instance API
    //

    //
    // Protected API

    @Override
    public Class<Gastronomy> getObjectClass() {
        return Gastronomy.class;
    }

    @Override
    public boolean syncShouldStart(final SyncTrigger trigger) {
        // Returns false for every trigger.
        return false;
    }

    @Nullable
    @Override
    public SyncError handleQueue(final SyncEngineQueueStore.Tag tag, final String id, final List<ObjectNode> objects) {
        // Returns null, meaning no SyncError, for every tag, id and object list; nothing in the
        // queue is processed here.
        return null;
    }

    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // The result may be null, so each branch below checks compat before reading data or error.
        CommunityResultCompat<IdListAnswer> compat = CommunityResultCompat.fromRequestSync(
                getOA().communityX()
                        .synchronization()
                        .loadGastronomyIds());

        if (compat != null && compat.getData() != null) {
            List<ResultIdObject> ids = new ArrayList<>();

            for (IdObject idObject : compat.getData()
                    .getContents()) {
                // An id without a last-modified value gets the literal "missing_timestamp", so
                // every ResultIdObject carries a non-null timestamp string.
                String lastModified = SyncUtils.getLastModifiedAt(idObject);
                ids.add(new ResultIdObject(idObject.getId(),
                        lastModified != null ? lastModified : "missing_timestamp"));
            }

            // The log line includes every loaded id through convertIdList, so its length grows
            // with the id count.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + ids.size() + " ids " +
                    "(ids = " + convertIdList(ids) + ")");

            return new SyncData<>(ids, null);
        } else if (compat != null && compat.getError() != null && compat.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull final List<String> ids) {
        CommunityResultCompat<List<Gastronomy>> compat = CommunityResultCompat.fromRequestSync(
                getOA().communityX()
                        .synchronization()
                        .loadGastronomies(ids));

        // Each gastronomy becomes a ResultObject with its id, its full JSON, its snippet JSON and
        // its meta last-modified value as the timestamp. The order follows the server's list.
        if (compat != null && compat.getData() != null) {
            List<ResultObject> resultObjects = new ArrayList<>();

            for (Gastronomy item : compat.getData()) {
                resultObjects.add(
                        new ResultObject(
                                item.getId(),
                                getDbJson().asJson(item),
                                getDbJson().asSnippetJson(item),
                                SyncUtils.getMetaLastModifiedAt(item)));
            }

            getSyncLogger().d(getClass().getSimpleName(), "fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids");

            return new SyncData<>(resultObjects, null);
        } else if (compat != null && compat.getError() != null && compat.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), "fetchObjectsFromServer(): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), "fetchObjectsFromServer(): error NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull final String id, @NonNull final ObjectNode origin, @NonNull final List<SyncPatch> changes, @NonNull final String timestamp) {
        // The stored JSON is rebuilt into a Gastronomy. An object that fails isSyncable returns
        // CONTINUE_WITH_OBJECT_ERROR before any image work or network call.
        Gastronomy gastronomy = getDbJson().fromJson(origin, Gastronomy.class);

        if (!SyncUtils.isSyncable(gastronomy)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): gastronomy is not valid: " + origin.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The helper supplies the image lists for the upload copy. After a successful call, it
        // also maps the server's images back into the result.
        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), gastronomy);

        Meta.Builder metaBuilder = gastronomy.getMeta() != null
                ? gastronomy.getMeta()
                        .newBuilder()
                : Meta.builder();
        // Update clears externalInfo, whereas createObjectOnServer sets it to the local id. The
        // rest of the existing meta is kept.
        Meta meta = metaBuilder.externalInfo(null)
                .build();

        // The upload copy keeps the backend id, because updateGastronomy addresses the object by
        // id. It clears localId and swaps in upload images and the adjusted meta.
        ObjectNode upload = SyncUtils.asUploadJson(
                gastronomy
                        .newBuilder()
                        .images(imageUploadHelper.getUploadImages())
                        .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                        .set("localId", null)
                        .meta(meta)
                        .build());

        CommunityResultCompat<SyncAnswer<Gastronomy>> compat = CommunityResultCompat.fromRequestSync(
                getOA().communityX()
                        .synchronization()
                        .updateGastronomy(id, upload));

        // Success needs a non-null returned object. Data with a null object but an errors list
        // reaches the third branch. Because the error check comes first, a response with both a
        // session error and API errors is reported as a session error.
        if (compat != null && compat.getData() != null && compat.getData()
                .getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + id + "): successfully updated");

            Gastronomy item = compat.getData()
                    .getObject();

            // Before serialisation, the server's object is rebuilt with images and primary image
            // from the helper. Its meta last-modified value becomes the result timestamp.
            Gastronomy create = item.newBuilder()
                    .images(imageUploadHelper.createResultImages(item))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(item))
                    .build();

            return new SyncData<>(new ResultObject(
                    create.getId(),
                    getDbJson().asJson(create),
                    getDbJson().asSnippetJson(create),
                    SyncUtils.getMetaLastModifiedAt(create)), null);
        } else if (compat != null && compat.getError() != null) {
            // Any session error other than NOT_LOGGED_IN becomes UNKNOWN_ERROR here. In the fetch
            // and delete callbacks, the same situation gives NETWORK_ERROR.
            SyncError error = compat.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;

            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): session error: " + error.name());

            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): failed to upload: " + upload);

            return new SyncData<>(null, error);
        } else if (compat != null && compat.getData() != null && compat.getData()
                .getErrors() != null) {
            // The API errors are copied to an array so Arrays.toString can log each one. The full
            // upload JSON is logged next to help diagnose the rejection.
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): api error: " + Arrays.toString(compat.getData()
                    .getErrors()
                    .toArray(new BaseAnswer.Error[] {})));

            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): failed to upload: " + upload);

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        // Reached when compat is null, or when it has no object, no error and no errors list.
        getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + id + "): network error: NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull final ObjectNode origin, @NonNull final String timestamp) {
        // Same validation as updateObjectOnServer: an unsyncable object returns
        // CONTINUE_WITH_OBJECT_ERROR without contacting the server.
        Gastronomy gastronomy = getDbJson().fromJson(origin, Gastronomy.class);

        if (!SyncUtils.isSyncable(gastronomy)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): gastronomy is not valid: " + origin.toString());

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        } else if (!RepositoryManager.instance(getOA().getContext())
                .getUserProfile()
                .isLocalUserObject(gastronomy) && !RepositoryManager.instance(getOA().getContext())
                        .utils()
                        .hasEmptyAuthor(gastronomy)) {
            // An object is dropped only when it is not the local user's object and its author is
            // not empty. For example, an object whose author is set to another user yields
            // CONTINUE_BUT_REMOVE_OBJECT, so the engine continues and removes it.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" +
                    SyncUtils.getLocalId(gastronomy) + "): removing object because it has" +
                    "an invalid author set" + origin.toString());

            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        ImageUploadHelper imageUploadHelper = ImageUploadHelper.createBlocking(getOA().getContext(), gastronomy);

        // The existing meta is reused when present, so only externalInfo changes below.
        Meta.Builder metaBuilder;
        if (gastronomy.getMeta() != null) {
            metaBuilder = gastronomy.getMeta()
                    .newBuilder();
        } else {
            metaBuilder = Meta.builder();
        }

        // externalInfo carries an IdObject holding the local id, so the server receives the
        // client's id alongside the new object.
        Meta meta = metaBuilder.externalInfo(IdObject.builder()
                .id(SyncUtils.getLocalId(gastronomy))
                .build())
                .build();

        // The id is cleared so the server can assign one, and localId is cleared from the payload.
        // Image lists and meta come from the helper and from the builder above.
        ObjectNode upload = SyncUtils.asUploadJson(
                gastronomy
                        .newBuilder()
                        .id(null)
                        .set("localId", null)
                        .images(imageUploadHelper.getUploadImages())
                        .primaryImage(imageUploadHelper.getUploadPrimaryImage())
                        .meta(meta)
                        .build());

        CommunityResultCompat<SyncAnswer<Gastronomy>> compat = CommunityResultCompat.fromRequestSync(
                getOA().communityX()
                        .synchronization()
                        .createGastronomy(upload));

        if (compat != null && compat.getData() != null && compat.getData()
                .getObject() != null) {
            Gastronomy resultGastronomy = compat.getData()
                    .getObject();

            // This is the server-assigned id, which is not the local id that was sent in
            // externalInfo.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + resultGastronomy.getId() + "): successfully created");

            Gastronomy create = resultGastronomy.newBuilder()
                    .images(imageUploadHelper.createResultImages(resultGastronomy))
                    .primaryImage(imageUploadHelper.createResultPrimaryImage(resultGastronomy))
                    .build();

            return new SyncData<>(new ResultObject(
                    create.getId(),
                    getDbJson().asJson(create),
                    getDbJson().asSnippetJson(create),
                    SyncUtils.getMetaLastModifiedAt(create)), null);
        } else if (compat != null && compat.getError() != null) {
            // Same mapping as update: NOT_LOGGED_IN is kept, and every other session error becomes
            // UNKNOWN_ERROR.
            SyncError error = compat.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN ? SyncError.NOT_LOGGED_IN : SyncError.UNKNOWN_ERROR;

            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): session error: " + error.name());

            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + upload);

            return new SyncData<>(null, error);
        } else if (compat != null && compat.getData() != null && compat.getData()
                .getErrors() != null) {
            // An API rejection is reported as CREATE_OR_UPDATE_ON_SERVER_FAILED, separate from
            // session and network failures.
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): api error: " + Arrays.toString(compat.getData()
                    .getErrors()
                    .toArray(new BaseAnswer.Error[] {})));

            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + upload);

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull final String id, @NonNull final ObjectNode origin) {
        // Only the id is sent, and origin is not read. Any non-null data counts as a successful
        // delete.
        CommunityResultCompat<?> compat = CommunityResultCompat.fromRequestSync(
                getOA().communityX()
                        .synchronization()
                        .deleteGastronomy(id));

        if (compat != null && compat.getData() != null) {
            getSyncLogger().d(getClass().getSimpleName(), "deleteObjectOnServer(): successfully deleted " + id);

            // The DeleteResultObject carries the deleted id and null for its second value.
            return new SyncData<>(new DeleteResultObject(id, null), null);
        } else if (compat != null && compat.getError() != null && compat.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error NOT_LOGGED_IN");

            // Every other failure, including a null compat, falls through to NETWORK_ERROR below.
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        }

        getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): error NETWORK_ERROR");

        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // Keys are JSON field names. LinkedHashMap keeps the three strategies in insertion order:
        // images merge as id-object arrays, while labels and properties merge as sets.
        Map<String, MergeStrategy> mergeStrategies = new LinkedHashMap<>();
        mergeStrategies.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
        mergeStrategies.put("labels", MergeStrategy.SET_MERGE);
        mergeStrategies.put("properties", MergeStrategy.SET_MERGE);
        return mergeStrategies;
    }

    @NonNull
    @Override
    public Gastronomy newItem(@Nullable final Bundle arguments) {
        // A null bundle gives null title, text and location. A bundle without a key gives null for
        // that field.
        String title = arguments != null ? arguments.getString(ARG_TITLE) : null;
        String teaserText = arguments != null ? arguments.getString(ARG_TEXT) : null;
        ApiLocation location = arguments != null ? BundleUtils.getApiLocation(arguments, ARG_LOCATION) : null;

        // The generated id is used as both id and localId until the server assigns a backend id
        // during createObjectOnServer.
        final String localId = SyncEngine.generateId(getType());

        // The same text fills teaserText and texts.longText, and the workflow starts as NEW.
        return Gastronomy.builder()
                .id(localId)
                .set("localId", localId)
                .title(title)
                .teaserText(teaserText)
                .texts(Texts.builder()
                        .longText(teaserText)
                        .build())
                .point(location)
                .meta(Meta.builder()
                        .workflow(Meta.WorkflowState.NEW)
                        .build())
                .build();
    }

    @Nullable
    @Override
    public Gastronomy updateBlocking(@NonNull Gastronomy gastronomy) {
        // An unsyncable object returns null with no store write and no broadcast.
        if (!SyncUtils.isSyncable(gastronomy)) {
            return null;
        }

        Meta.Builder metaBuilder = (null != gastronomy.getMeta()) ? gastronomy.getMeta()
                .newBuilder() : Meta.builder();

        // When the workflow_enabled resource is false, the workflow is forced to NEW. When it is
        // true, the existing workflow state is kept.
        if (!getOA().getContext()
                .getResources()
                .getBoolean(R.bool.workflow_enabled)) {
            metaBuilder.workflow(Meta.WorkflowState.NEW);
        }

        // The existing timestamp is reused so fields such as createdAt survive; only
        // lastModifiedAt is refreshed.
        Timestamp.Builder timestampBuilder = (null != gastronomy.getMeta() && null != gastronomy.getMeta()
                .getTimestamp()) ? gastronomy.getMeta()
                        .getTimestamp()
                        .newBuilder() : Timestamp.builder();

        gastronomy = gastronomy.newBuilder()
                .meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp())
                        .build())
                        .build())
                .build();

        // The object is stored under its local id. A null node from the engine makes the method
        // return null and skip the broadcast.
        ObjectNode node = getSyncEngine().update(
                SyncUtils.getLocalId(gastronomy),
                getDbJson().asJson(gastronomy),
                getDbJson().asSnippetJson(gastronomy));

        if (node != null) {
            gastronomy = getDbJson().fromJson(node, Gastronomy.class);
        } else {
            gastronomy = null;
        }

        if (gastronomy != null) {
            // The broadcast carries both the local id and the backend id of the stored object.
            sendUpdateBroadcast(SyncUtils.getLocalId(gastronomy), SyncUtils.getBackendId(gastronomy));
        }

        return gastronomy;
    }

    @Nullable
    @Override
    public Gastronomy createBlocking(@NonNull Gastronomy gastronomy) {
        if (!SyncUtils.isSyncable(gastronomy)) {
            return null;
        }

        Meta.Builder metaBuilder = (null != gastronomy.getMeta()) ? gastronomy.getMeta()
                .newBuilder() : Meta.builder();

        // Same workflow rule as updateBlocking.
        if (!getOA().getContext()
                .getResources()
                .getBoolean(R.bool.workflow_enabled)) {
            metaBuilder.workflow(Meta.WorkflowState.NEW);
        }

        Timestamp.Builder timestampBuilder = (null != gastronomy.getMeta() && null != gastronomy.getMeta()
                .getTimestamp()) ? gastronomy.getMeta()
                        .getTimestamp()
                        .newBuilder() : Timestamp.builder();

        // The teaser text is rebuilt from texts.long, the reverse of newItem, which copies the
        // teaser into the long text. If texts is null, the teaser becomes null.
        String teaserText = gastronomy.getTexts() != null ? gastronomy.getTexts()
                .getLong() : null;

        // A single value is used for createdAt, lastModifiedAt and the engine's create call, so
        // all three match exactly.
        final String now = TimestampUtils.iso8601Timestamp();
        gastronomy = gastronomy.newBuilder()
                .meta(metaBuilder.timestamp(timestampBuilder.createdAt(now)
                        .lastModifiedAt(now)
                        .build())
                        .build())
                .teaserText(teaserText)
                .build();

        // The first argument is null, so the engine receives no id here; the object's own id
        // travels inside its JSON.
        ObjectNode node = getSyncEngine().create(
                null,
                getDbJson().asJson(gastronomy),
                getDbJson().asSnippetJson(gastronomy),
                now);

        if (node != null) {
            gastronomy = getDbJson().fromJson(node, Gastronomy.class);
        } else {
            gastronomy = null;
        }

        if (gastronomy != null) {
            // The cached ids are refreshed before the create broadcast, and only when the engine
            // returned a stored node.
            refreshCachedIds();
            sendCreateBroadcast(SyncUtils.getLocalId(gastronomy), SyncUtils.getBackendId(gastronomy));
        }

        return gastronomy;
    }

    // Protected API
    //
}

/*
 * Keeps the local list of backend ids that the current user follows and sends follow and unfollow
 * changes to the server. follow writes an id-only record into the local sync engine under a fresh
 * local id, refreshes the cached ids and broadcasts the creation. createObjectOnServer sends the
 * server follow request for a record's "id". unfollow deletes the local record by backend id, and
 * deleteObjectOnServer sends the unfollow request; both server paths invalidate the cached object
 * when they succeed. fetchAllIds loads the followed ids with their timestamps, and
 * fetchObjectsFromServer rebuilds id-only objects from them without further requests. Server
 * updates are answered with the local JSON unchanged.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Repository for followed objects. ({@link IdObject})
 */
public class SocialFollowingRepository extends Repository<IdObject> {

    /**
     * Constructor
     */
    public SocialFollowingRepository(final OAX oa, final Logger syncLogger) {
        // Type.SOCIAL_FOLLOWING supplies the getType().mIdentifier prefix in every log line and is
        // also passed to SyncEngine.generateId in follow.
        super(oa, Type.SOCIAL_FOLLOWING, syncLogger);
    }

    // region /// SyncEngine ///

    // region /// create ///

    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode localJson, @NonNull String modifiedAt) {

        // path("id").asText(null) gives null when the field is absent or JSON null; in that case
        // no request is sent and the object gets CONTINUE_WITH_OBJECT_ERROR.
        final String id = localJson.path("id").asText(null);
        if (id == null) {
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Waits for the follow request on the backend id; a null result falls through to the
        // NETWORK_ERROR branch.
        final CommunityResultCompat response = CommunityResultCompat.fromRequestSync(getOA().communityX().social().follow(id));

        if (null != response && response.getData() != null && response.getError() == null) {

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + id + "): successfully created/followed");

            // The cache entry is invalidated only after the server accepted the follow.
            invalidateCachedObjects(id);

            // The local JSON is returned as both JSON values, with the caller's modifiedAt,
            // because the server reply carries nothing to merge.
            final ResultObject resultObject = new ResultObject(id, localJson, localJson, modifiedAt);
            return new SyncData<>(resultObject, null);
        } else if (null != response && response.getError() != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + id + "): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + id + "): error UNKNOWN_ERROR -> continue");

            // Any failure other than NOT_LOGGED_IN is reported as NETWORK_ERROR.
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    // endregion

    // region /// delete ///

    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String objectId, @Nullable final ObjectNode localJson) {

        // Success below needs data and no error; NOT_LOGGED_IN is reported as such, and everything
        // else becomes NETWORK_ERROR.
        final CommunityResultCompat response = CommunityResultCompat.fromRequestSync(getOA().communityX().social().unfollow(objectId));

        if (null != response && response.getData() != null && response.getError() == null) {

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + objectId + "): successfully deleted/unfollowed");

            // Invalidation runs only after a confirmed unfollow.
            invalidateCachedObjects(objectId);

            return new SyncData<>(new DeleteResultObject(objectId, null), null);
        } else if (null != response && response.getError() != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {

            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + objectId + "): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {

            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(): error UNKNOWN_ERROR -> continue");

            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    // endregion

    // region /// fetch ///

    @Nullable
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {

        // Loads the ids of followed objects; only the data is checked for success, not the error
        // field.
        final CommunityResultCompat communityResult = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadFollowingIds());

        if (null != communityResult && communityResult.getData() != null) {

            // The cast assumes IdListAnswer; other data types throw ClassCastException.
            final IdListAnswer answer = (IdListAnswer) communityResult.getData();
            final List<ResultIdObject> ids = new ArrayList<>();

            for (IdObject idObject : answer.getContents()) {
                final String modifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // Ids without a timestamp get the literal "missing_timestamp", so an id "b"
                // without one becomes ("b", "missing_timestamp").
                ids.add(new ResultIdObject(idObject.getId(), modifiedAt != null ? modifiedAt : "missing_timestamp"));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + ids.size() + " ids" + " (ids = " + convertIdList(ids) + ")");

            return new SyncData<>(ids, null);
        } else if (null != communityResult && communityResult.getError() != null && communityResult.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {

            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {

            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");

            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * Following objects are just an empty json, so we are creating those objects
     */
    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull final List<String> ids) {

        // No server request: each id becomes an id-only IdObject stamped with the current time,
        // and an empty list gives an empty result.
        final List<ResultObject> resultObjects = new ArrayList<>();

        for (String id : ids) {

            final IdObject idObject = IdObject.builder().id(id).build();

            final ObjectNode localJson = getDbJson().asJson(idObject);

            resultObjects.add(new ResultObject(
                idObject.getId(),
                localJson,
                localJson,
                TimestampUtils.iso8601Timestamp()));
        }

        getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + resultObjects.size() + " ids" + " (ids = " + Arrays.toString(ids.toArray()) + ")");

        return new SyncData<>(resultObjects, null);
    }

    // endregion

    // region /// update ///

    /**
     * Nothing to do here
     */
    @Override
    public SyncData<ResultObject> updateObjectOnServer(final String id, final ObjectNode localJson, final List<SyncPatch> patches, final String modifiedAt) {

        // No server request is made, so this always returns success with the local JSON as both
        // values and the given modifiedAt.
        getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer was called for socialFollowing. Proceed with local json...");

        return new SyncData<>(new ResultObject(id, localJson, localJson, modifiedAt), null);
    }

    // endregion

    @Override
    public SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> objectNodes) {
        // Returns null for every queued entry without processing it.
        return null;
    }

    // endregion

    // region /// SocialFollowingObject specific ///

    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        //Make sure to delete only with the approval of the local db and not with the servers one
        return true;
    }

    @Override
    public boolean supportsImages() {
        // Following records never have images.
        return false;
    }

    @NonNull
    @Override
    public Class<IdObject> getObjectClass() {
        return IdObject.class;
    }

    @Nullable
    @Override
    public IdObject newItem(Bundle extras) {
        // Follows are only made through follow().
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");
        // create() and update() are not overridden in this class; only newItem and the two
        // blocking variants throw here.
        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    @Nullable
    @Override
    public IdObject createBlocking(IdObject idObject) {
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Nullable
    @Override
    public IdObject updateBlocking(IdObject idObject) {
        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    // endregion

    // region /// public Follows API ///

    /**
     * Whether the logged-in user follows the provided object, that is whether its backend id is in
     * the local follow list.
     */
    public boolean isFollowing(@NonNull Identifiable identifiable) {
        // Returns false without a lookup when there is no backend id or the id is still a local
        // id.
        String id = SyncUtils.getBackendId(identifiable);
        return id != null && !SyncUtils.isLocalId(id) && hasId(id);
    }

    /**
     * Follows the provided object
     *
     * @param identifiable either an {@link IdObject} or an id, which should be followed
     * @return a {@link BaseRequest<Boolean>} which returns either 'true' or 'false', depending on if the action was successful or not
     */
    public BaseRequest<Boolean> follow(@NonNull Identifiable identifiable) {

        String id = SyncUtils.getBackendId(identifiable);
        // Returns an already completed false result without touching the sync engine.
        if (id == null || SyncUtils.isLocalId(id)) {
            // We don't support follows without a backend id
            return new ResultRequest<>(false);
        }

        // The new record stores the backend id as "id" and a freshly generated local id as
        // "localId"; the local id is also used for the create broadcast.
        final String localId = SyncEngine.generateId(getType());
        final IdObject toCreate = IdObject.builder().id(id).set("localId", localId).build();

        // getOA().util().block wraps this lambda into a BaseRequest<IdObject>, whose result is
        // then mapped to a Boolean below.
        final BaseRequest<IdObject> request = getOA().util().block(() -> {

            // Passes 1000 (one second in milliseconds) to TimestampUtils.iso8601Timestamp to build
            // the timestamp for the local create.
            final String timestamp = TimestampUtils.iso8601Timestamp(TimeUnit.SECONDS.toMillis(1));
            final ObjectNode localJson = getDbJson().asJson(toCreate);

            // A non-null node from the sync engine means the record was stored locally; the same
            // JSON is given as both JSON arguments.
            final ObjectNode objectNode = getSyncEngine().create(null, localJson, localJson, timestamp);
            if (objectNode != null) {
                // Object created locally
                refreshCachedIds();
                // The cached ids are refreshed before broadcasting, so isFollowing already sees
                // the new id when listeners react.
                sendCreateBroadcast(localId, id);

                return getDbJson().fromJson(objectNode, IdObject.class);
            }

            // A null result here is mapped to false by the transform below.
            return null;
        });

        return new TransformOptionalRequest<IdObject, Boolean>(request) {

            @Override
            public Boolean to(IdObject idObject) {
                // Maps the created object to true and a null result to false.
                return idObject != null;
            }
        };
    }

    /**
     * Unfollows the provided object
     *
     * @param identifiable either an {@link IdObject} or an id, which should be unfollowed
     * @return a {@link BaseRequest<Boolean>} which returns either 'true' or 'false', depending on if the action was successful or not
     */
    public BaseRequest<Boolean> unfollow(@NonNull Identifiable identifiable) {

        // Follow records are keyed by backend id; getId() is used only when no backend id is known.
        final String backendId = SyncUtils.getBackendId(identifiable);
        // A single-element list is passed, preferring the backend id; for example, an object with
        // backend id "b1" and id "x" deletes "b1".
        final BaseRequest<List<String>> deleteRequest = deleteByIds(CollectionUtils.wrap(backendId != null ? backendId : identifiable.getId()));

        if (deleteRequest != null) {

            return new ChainedOptionalRequest<List<String>, Boolean>(deleteRequest) {

                @Override
                public BaseRequest<Boolean> with(@Nullable List<String> list) {
                    // Returns true only if the delete produced a non-empty id list; null or empty
                    // gives false.
                    return new ResultRequest<>(list != null && !list.isEmpty() ? true : false);
                }
            };
        } else {

            // Returns an already completed false result when deleteByIds gives no request.
            return new ResultRequest<>(false);
        }
    }

    // endregion

    // region /// helpers ///

    private void invalidateCachedObjects(@NonNull final String objectId) {
        // sync() blocks until the cache invalidation has run.
        getOA().communityX().synchronization().invalidateCachedOoi(objectId).sync();
    }

    // endregion
}

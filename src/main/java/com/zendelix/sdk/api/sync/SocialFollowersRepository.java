/*
 * Keeps the local list of backend ids of profiles that follow the current user, loaded from the
 * server and shrunk on the server only by removing a follower. fetchAllIds loads the follower ids
 * with their modification timestamps. fetchObjectsFromServer then builds an id-only JSON for each
 * id without another request. deleteObjectOnServer removes a follower on the server and then
 * invalidates the cached object for that id. Server-side create and update calls log an error and
 * return CONTINUE_WITH_OBJECT_ERROR, while the manual create, update and newItem methods throw
 * UnsupportedOperationException. isFollower answers from the ids the base Repository already
 * holds.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.IdListAnswer;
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
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This repository holds a list of backend ids from profiles which follow the current user.
 * <p>
 *     This repository cannot be written to. {@link #update(IdObject)}, {@link #create(IdObject)},
 *     {@link #newItem(Bundle)} will throw an {@link UnsupportedOperationException}
 * </p>
 */
public class SocialFollowersRepository extends Repository<IdObject> {

    /**
     * Constructor
     */
    public SocialFollowersRepository(final OAX oa, final Logger syncLogger) {
        // Type.SOCIAL_FOLLOWERS supplies the getType().mIdentifier prefix used in every log line
        // of this class.
        super(oa, Type.SOCIAL_FOLLOWERS, syncLogger);
    }

    // region /// SyncEngine ///

    // region /// create ///

    // Followers are read-only anyway

    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull final ObjectNode localJson, @NonNull final String modifiedAt) {

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer must not be called for the followers");

        // Returns an error result with no object instead of throwing, so a stray call from the
        // sync path does not end in an exception.
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    // endregion

    // region /// delete ///

    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String objectId, @Nullable final ObjectNode localJson) {

        // Waits for the remove-follower request to finish; a null result from fromRequestSync
        // falls through to the last branch below.
        final CommunityResultCompat response = CommunityResultCompat.fromRequestSync(getOA().community().social().removeFollower(objectId));

        // Success needs a non-null response, non-null data and no error at the same time; a
        // response with data but also an error is not treated as success.
        if (null != response && response.getData() != null && response.getError() == null) {

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + objectId + "): successfully deleted/removed follower");

            // The cached object is invalidated only after the server has confirmed the removal.
            invalidateCachedObjects(objectId);

            return new SyncData<>(new DeleteResultObject(objectId, null), null);
        } else if (null != response && response.getError() != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {

            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + objectId + "): error NOT_LOGGED_IN");

            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {

            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(): error UNKNOWN_ERROR -> continue");

            // Any failure other than NOT_LOGGED_IN, including a null response, is reported as
            // NETWORK_ERROR even though the log line says UNKNOWN_ERROR.
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    // endregion

    // region /// fetch ///

    @Nullable
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {

        final CommunityResultCompat communityResult = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadFollowerIds());

        // Only the data is checked here, not the error field, so any result carrying data counts
        // as a loaded id list.
        if (null != communityResult && communityResult.getData() != null) {

            // The cast assumes the data is an IdListAnswer; data of any other type throws
            // ClassCastException.
            final IdListAnswer answer = (IdListAnswer) communityResult.getData();
            final List<ResultIdObject> ids = new ArrayList<>();

            for (IdObject idObject : answer.getContents()) {
                final String modifiedAt = SyncUtils.getLastModifiedAt(idObject);
                // A missing timestamp is replaced by the literal "missing_timestamp" so each
                // ResultIdObject carries a non-null modifiedAt; for example, id "a" with a
                // timestamp keeps it, while id "b" without one becomes ("b", "missing_timestamp").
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
     * Follower objects are just an empty json, so we are creating those objects
     */
    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull final List<String> ids) {

        // No server request is made here: each requested id becomes an IdObject with only its id
        // set, and an empty id list gives an empty result with no error.
        final List<ResultObject> resultObjects = new ArrayList<>();

        for (String id : ids) {

            final IdObject idObject = IdObject.builder().id(id).build();

            // The same JSON is passed as both JSON arguments of ResultObject, and the timestamp is
            // the current time, so each object is stamped when it is fetched.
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

    // region /// Followers Specific ///

    @Override
    public boolean allowEmptyIdListFromServer() {
        //Followers can be retrieved empty
        return true;
    }

    /**
     * Returning true lets local deletions take precedence over updates coming from the server.
     */
    @Override
    public boolean prioritizeLocalDeletesOverRemoteUpdates() {
        //Make sure to delete only with the approval of the local db and not with the servers one
        return true;
    }

    @Override
    public boolean supportsImages() {
        // Follower records never have images.
        return false;
    }

    @Override
    public SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode localJson, List<SyncPatch> patches, String timestamp) {

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer must not be called for the followers");

        // Like createObjectOnServer, this only logs and returns an error result without contacting
        // the server.
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Override
    public SyncError handleQueue(SyncEngineQueueStore.Tag tag, String id, List<ObjectNode> objectNodes) {
        // No queued entry is processed; null is returned for every tag, id and node list.
        return null;
    }
    // endregion

    // region /// manual create and update ///

    @NonNull
    @Override
    public BaseRequest<IdObject> create(@NonNull final IdObject idObject) {

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": create() is not available for this repository");

        // create() and update() log before throwing, while the blocking variants throw without
        // logging.
        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @Nullable
    @Override
    public IdObject createBlocking(IdObject idObject) {

        throw new UnsupportedOperationException("create() is not available for this repository");
    }

    @NonNull
    @Override
    public BaseRequest<IdObject> update(@NonNull IdObject idObject) {

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": update() is not available for this repository");

        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @Nullable
    @Override
    public IdObject updateBlocking(IdObject idObject) {

        throw new UnsupportedOperationException("update() is not available for this repository");
    }

    @NonNull
    @Override
    public IdObject newItem(Bundle extras) {

        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": newItem() is not available for this repository");

        throw new UnsupportedOperationException("newItem() is not available for this repository");
    }

    // endregion

    // region /// public api ///

    /**
     * Checks if this {@link IdObject} is a follower of the current user
     *
     * @param identifiable either the ID for which this method should check if it's a follower of the current user, or the object itself
     * @return true if the ID given (or belonging to the {@link Identifiable}) is a follower, false otherwise
     */
    public boolean isFollower(@NonNull Identifiable identifiable) {

        // The backend id of the identifiable is passed to hasId as is, with no null or local-id
        // check first.
        return super.hasId(SyncUtils.getBackendId(identifiable));
    }

    // endregion

    // region /// helpers ///

    private void invalidateCachedObjects(@NonNull final String objectId) {
        // sync() blocks until the cache invalidation request has run.
        getOA().communityX().synchronization().invalidateCachedOoi(objectId).sync();
    }

    // endregion

    @NonNull
    @Override
    public Class<IdObject> getObjectClass() {
        // Records are stored and read as plain IdObject.
        return IdObject.class;
    }

}

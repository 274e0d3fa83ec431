/*
 * Syncs the user's purchased contents as a read-only repository. fetchAllIds lists purchase ids
 * with their last change time, fetchObjectsFromServer loads the detailed objects for given ids,
 * and both map a failed answer through errorOf. Every write path is closed: the server create,
 * update and delete calls answer with CONTINUE_WITH_OBJECT_ERROR without making a request, queued
 * changes are ignored, and creating or updating locally throws.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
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
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents the user has purchased, read from the server. The list can't be changed in the app.
 */
public class PurchasesRepository extends Repository<OoiDetailed> {

    public PurchasesRepository(OAX oa, Logger logger) {
        super(oa, Type.PURCHASES, logger);
    }

    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResultCompat<IdListAnswer> response =
                CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadPurchaseIds());
        if (response != null && response.getData() != null) {
            List<ResultIdObject> ids = new ArrayList<>();
            for (IdObject content : response.getData().getContents()) {
                String lastModified = SyncUtils.getLastModifiedAt(content);
                // An id without a last change time gets the fixed text "missing_timestamp", so
                // each entry carries a non-null timestamp.
                ids.add(new ResultIdObject(content.getId(), lastModified != null ? lastModified : "missing_timestamp"));
            }
            return new SyncData<>(ids, null);
        }
        // Reached when the request gave no result or no data; the list is null and only the error
        // is set.
        return new SyncData<>(null, errorOf(response, "fetchAllIds()"));
    }

    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> ids) {
        CommunityResultCompat<List<OoiDetailed>> response =
                CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadOois(ids));
        if (response != null && response.getData() != null) {
            List<ResultObject> objects = new ArrayList<>();
            for (OoiDetailed ooi : response.getData()) {
                // Each object is kept under its server id with its full JSON, its snippet JSON and
                // the lastModifiedAt from its meta.
                objects.add(new ResultObject(ooi.getId(), getDbJson().asJson(ooi), getDbJson().asSnippetJson(ooi), SyncUtils.getMetaLastModifiedAt(ooi)));
            }
            return new SyncData<>(objects, null);
        }
        return new SyncData<>(null, errorOf(response, "fetchObjectsFromServer()"));
    }

    private SyncError errorOf(@Nullable CommunityResultCompat<?> response, String call) {
        // Only an answer whose error is NOT_LOGGED_IN counts as such; a null answer or any other
        // error is reported as NETWORK_ERROR. In both cases a line such as "<type identifier>:
        // fetchAllIds(): error NETWORK_ERROR" is logged.
        boolean notLoggedIn = response != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN;
        getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": " + call + ": error " + (notLoggedIn ? "NOT_LOGGED_IN" : "NETWORK_ERROR"));
        return notLoggedIn ? SyncError.NOT_LOGGED_IN : SyncError.NETWORK_ERROR;
    }

    /**
     * A user may have bought nothing.
     */
    @Override
    public boolean allowEmptyIdListFromServer() {
        return true;
    }

    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode json, @NonNull String localId) {
        // No request is made: purchases can't be written back, so each server write reports this
        // error instead.
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String id, @NonNull ObjectNode json, @NonNull List<SyncPatch> patches, @Nullable String lastModifiedAt) {
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String id, @NonNull ObjectNode json) {
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @Nullable
    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag, @Nullable String id, @NonNull List<ObjectNode> objects) {
        // Null reports no error, and queued entries for purchases are not acted on.
        return null;
    }

    @NonNull
    @Override
    public Class<OoiDetailed> getObjectClass() {
        return OoiDetailed.class;
    }

    @Override
    public OoiDetailed newItem(@Nullable Bundle bundle) {
        // Purchases only come from the server, so a new item can't be made here.
        throw new UnsupportedOperationException("Purchases can't be created in the app");
    }

    @Override
    public OoiDetailed createBlocking(@NonNull OoiDetailed object) {
        throw new UnsupportedOperationException("Purchases can't be created in the app");
    }

    @Override
    public OoiDetailed updateBlocking(@NonNull OoiDetailed object) {
        throw new UnsupportedOperationException("Purchases can't be changed in the app");
    }

    @Override
    public boolean supportsImages() {
        // This repository reports that it does not support images.
        return false;
    }
}

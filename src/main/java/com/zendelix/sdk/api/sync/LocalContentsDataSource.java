package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.contents.ContentsModule;
import com.zendelix.sdk.modules.contents.ContentsRelatedModule;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.ArrayList;
import java.util.List;

/**
 * Contents data source that answers from the user's own synced objects; the contents module
 * loads what is not found here from the server.
 */
public class LocalContentsDataSource implements ContentsModule.DataSource {

    private final boolean mAllowDeletedObjects;
    private OAX mOA;

    /**
     * @param allowDeletedObjects also deliver objects that are deleted locally but not yet synced
     */
    public LocalContentsDataSource(boolean allowDeletedObjects) {
        mAllowDeletedObjects = allowDeletedObjects;
    }

    public void setOA(OAX oa) {
        mOA = oa;
    }

    @Nullable
    @Override
    public ContentsRelatedModule.DataSource getRelatedDataSource() {
        return null;
    }

    @NonNull
    @Override
    public <T extends OoiSnippet> BaseRequest<List<T>> load(@Nullable ContentsModule.DataSource defaultDataSource, @NonNull List<String> ids,
            @NonNull DisplayOption displayOption, @Nullable OoiType type, @NonNull Class<T> classType, @Nullable CachingOptions cachingOptions) {
        return mOA.util().block(() -> {
            DbJson dbJson = new DbJson();
            List<T> result = new ArrayList<>();
            for (ObjectNode json : RepositoryManager.instance(mOA.getContext()).loadJsons(ids, displayOption, cachingOptions, mAllowDeletedObjects)) {
                // An object asked for by its local id comes under that id (the contents module matches the ids it
                // asked for); its server id stays readable as its backend id.
                String localId = json.path(SyncUtils.FIELD_LOCAL_ID).asText(null);
                if (localId != null && ids.contains(localId) && !localId.equals(json.path("id").asText(null))) {
                    json = json.deepCopy();
                    if (json.hasNonNull("id")) {
                        json.set(SyncUtils.FIELD_BACKEND_ID, json.get("id"));
                    }
                    json.put("id", localId);
                }
                T object = dbJson.fromJson(json, classType);
                if (object != null) {
                    result.add(object);
                }
            }
            return result;
        });
    }
}

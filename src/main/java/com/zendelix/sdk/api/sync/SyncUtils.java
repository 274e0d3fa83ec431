package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes the sync fields of objects: local id, backend id, parent id, local file uri,
 * allowed-to-sync flag and timestamps. Extra fields are set on builders with set(key, value) and
 * read back from the object's JSON.
 */
public final class SyncUtils {

    static final String FIELD_LOCAL_ID = "localId";
    static final String FIELD_BACKEND_ID = "backendId";
    static final String FIELD_PARENT_ID = "parentId";
    static final String FIELD_LOCAL_URI = "localUri";
    static final String FIELD_IS_ALLOWED_TO_SYNC = "isAllowedToSync";

    private SyncUtils() {
    }

    private static JsonNode field(Object object, String... path) {
        if (object == null) {
            return null;
        }
        JsonNode node = object instanceof JsonNode ? (JsonNode) object : ObjectMappers.getSharedMapper().valueToTree(object);
        for (String name : path) {
            if (node == null || node.isNull() || node.isMissingNode()) {
                return null;
            }
            node = node.get(name);
        }
        return node == null || node.isNull() || node.isMissingNode() ? null : node;
    }

    private static String text(Object object, String... path) {
        if (object instanceof IdObject && path.length == 1) {
            Object value = "id".equals(path[0]) ? ((IdObject) object).getId() : ((IdObject) object).get(path[0]);
            return value != null ? value.toString() : null;
        }
        JsonNode node = field(object, path);
        return node != null && node.isValueNode() ? node.asText() : null;
    }

    public static String getLocalId(Object object) {
        return text(object, FIELD_LOCAL_ID);
    }

    /** The server's id: an object loaded by its local id keeps it as its backend id, any other has it as its id. */
    public static String getBackendId(Object object) {
        String backendId = text(object, FIELD_BACKEND_ID);
        return backendId != null ? backendId : text(object, "id");
    }

    public static String getObjectBackendId(Object object) {
        return getBackendId(object);
    }

    public static String getParentId(Object object) {
        return text(object, FIELD_PARENT_ID);
    }

    public static String getName(Object object) {
        return text(object, "name");
    }

    public static Uri getLocalUri(Object object) {
        String uri = text(object, FIELD_LOCAL_URI);
        return uri != null ? Uri.parse(uri) : null;
    }

    public static <B extends IdObject.BaseBuilder<B, ?>> B setParentId(B builder, String parentId) {
        return builder.set(FIELD_PARENT_ID, parentId);
    }

    public static <B extends IdObject.BaseBuilder<B, ?>> B setLocalUri(B builder, String localUri) {
        return builder.set(FIELD_LOCAL_URI, localUri);
    }

    public static <B extends IdObject.BaseBuilder<B, ?>> B resetLocalUri(B builder) {
        return builder.set(FIELD_LOCAL_URI, null);
    }

    public static <B extends IdObject.BaseBuilder<B, ?>> B setIsAllowedToSync(B builder, boolean allowed) {
        return builder.set(FIELD_IS_ALLOWED_TO_SYNC, allowed);
    }

    /**
     * @return the path, or null when it has no segment with features to upload
     */
    public static TourPath preparePathForUpload(Context context, TourPath path) {
        if (path == null || path.getSegments() == null) {
            return null;
        }
        for (Segment segment : path.getSegments()) {
            if (segment != null && segment.getMain() != null && segment.getMain().getFeatures() != null
                    && !segment.getMain().getFeatures().isEmpty()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Objects without the flag, e.g. those loaded from the server, may be synced.
     */
    public static boolean isAllowedToSync(Object object) {
        return object != null && !"false".equals(text(object, FIELD_IS_ALLOWED_TO_SYNC));
    }

    /**
     * Local ids are "&lt;repository type&gt;:&lt;uuid&gt;".
     */
    public static boolean isLocalId(String id) {
        return Repository.Type.fromId(id) != null;
    }

    /**
     * Detailed objects follow the per-type rules of OoiDetailedIsSyncableAction; other objects
     * need a local id.
     */
    public static boolean isSyncable(Object object) {
        if (object instanceof OoiDetailed) {
            OoiDetailedIsSyncableAction action = new OoiDetailedIsSyncableAction();
            ((OoiDetailed) object).apply(action);
            return action.isSyncable();
        }
        return object != null && getLocalId(object) != null;
    }

    public static String getMetaLastModifiedAt(Object object) {
        return text(object, "meta", "timestamp", "lastModifiedAt");
    }

    /**
     * The meta timestamp, or for id-list entries without meta their own lastModifiedAt.
     */
    public static String getLastModifiedAt(Object object) {
        String timestamp = getMetaLastModifiedAt(object);
        return timestamp != null ? timestamp : text(object, "lastModifiedAt");
    }

    /**
     * The object as JSON for the server, without null fields.
     */
    public static ObjectNode asUploadJson(Object object) {
        if (object == null) {
            return null;
        }
        ObjectNode json = ObjectMappers.getSharedMapper().valueToTree(object);
        removeNulls(json);
        return json;
    }

    private static void removeNulls(JsonNode node) {
        Iterator<JsonNode> iterator = node.iterator();
        while (iterator.hasNext()) {
            JsonNode child = iterator.next();
            if (child.isNull() && node.isObject()) {
                iterator.remove();
            } else if (child.isContainerNode()) {
                removeNulls(child);
            }
        }
    }

    public static void evaluateCachingOptionsAndSync(Context context, Repository<?> repository, CachingOptions cachingOptions) {
        evaluateCachingOptionsAndSync(context, Collections.<Repository<?>>singletonList(repository), cachingOptions);
    }

    /**
     * UPDATE and UPDATE_BACKGROUND ask for a sync of the repositories; cached-only and uncached
     * loads read the local data as it is.
     */
    public static void evaluateCachingOptionsAndSync(Context context, List<? extends Repository<?>> repositories, CachingOptions cachingOptions) {
        if (cachingOptions == null || repositories == null || repositories.isEmpty()) {
            return;
        }
        CachingOptions.Policy policy = cachingOptions.getPolicy();
        if (policy != CachingOptions.Policy.UPDATE && policy != CachingOptions.Policy.UPDATE_BACKGROUND) {
            return;
        }
        List<Repository.Type> types = new ArrayList<>();
        for (Repository<?> repository : repositories) {
            if (repository != null && !types.contains(repository.getType())) {
                types.add(repository.getType());
            }
        }
        RepositoryManager.instance(context).requestSync(types);
    }
}

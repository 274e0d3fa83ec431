package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts objects to the JSON kept in the local store (full and snippet form) and back.
 */
public class DbJson {

    public ObjectNode asJson(Object object) {
        if (object == null) {
            return null;
        }
        return ObjectMappers.getSharedMapper().valueToTree(object);
    }

    public List<ObjectNode> asJsons(List<?> objects) {
        List<ObjectNode> result = new ArrayList<>();
        if (objects != null) {
            for (Object object : objects) {
                result.add(asJson(object));
            }
        }
        return result;
    }

    /**
     * A detailed object is reduced to the fields of its snippet type; other objects are stored whole.
     */
    public ObjectNode asSnippetJson(Object object) {
        ObjectNode json = asJson(object);
        if (object instanceof OoiDetailed) {
            OoiSnippet snippet = fromJson(json, OoiSnippet.class);
            if (snippet != null) {
                return asJson(snippet);
            }
        }
        return json;
    }

    public List<ObjectNode> asSnippetJson(List<?> objects) {
        List<ObjectNode> result = new ArrayList<>();
        if (objects != null) {
            for (Object object : objects) {
                result.add(asSnippetJson(object));
            }
        }
        return result;
    }

    public <T> T fromJson(JsonNode json, Class<T> objectClass) {
        return fromJson(json, objectClass, false);
    }

    /**
     * @param validating read with the validating mapper
     * @return null when the JSON is null or does not map to the class
     */
    public <T> T fromJson(JsonNode json, Class<T> objectClass, boolean validating) {
        if (json == null) {
            return null;
        }
        ObjectMapper mapper = validating ? ObjectMappers.getSharedValidatingMapper() : ObjectMappers.getSharedMapper();
        try {
            return mapper.treeToValue(json, objectClass);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

/*
 * Offline-map variant of OtherSnippetData. It holds the OfflineMap object, a local offline-map id
 * and a list of regular-expression strings for local sources. belongsToOoi links the data to an
 * OOI by comparing the id of the map's related object with a given id. As with the other snippet
 * data, a final-field object is built from a Builder, which is also the Jackson entry point.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = OfflineMapSnippetData.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OfflineMapSnippetData extends OtherSnippetData {
    private final OfflineMap mOfflineMap;
    private final String mLocalOfflineMapId;
    private final List<String> mLocalOfflineMapSourcesRegularExpressions;

    protected OfflineMapSnippetData(Builder builder) {
        mOfflineMap = builder.mOfflineMap;
        mLocalOfflineMapId = builder.mLocalOfflineMapId;
        mLocalOfflineMapSourcesRegularExpressions = builder.mLocalOfflineMapSourcesRegularExpressions;
    }

    @JsonProperty("offlineMap")
    public OfflineMap getOfflineMap() { return mOfflineMap; }

    @JsonProperty("localOfflineMapId")
    public String getLocalOfflineMapId() { return mLocalOfflineMapId; }

    /**
     * A null list is returned as an empty list, and NON_EMPTY then leaves the key out of the JSON.
     * Example: a Builder that never sets the list gives [] here and no
     * "localOfflineMapSourcesRegularExpressions" key.
     */
    @JsonProperty("localOfflineMapSourcesRegularExpressions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getLocalOfflineMapSourcesRegularExpressions() { return mLocalOfflineMapSourcesRegularExpressions != null ? mLocalOfflineMapSourcesRegularExpressions : Collections.emptyList(); }

    @Override
    public Type getType() { return Type.OFFLINE_MAP; }

    /**
     * Each null check comes before the dereference it guards, so a missing map, a missing related
     * object or a null argument all give false, not an exception. Example: with related object id
     * "x", belongsToOoi("x") is true, belongsToOoi("y") is false and belongsToOoi(null) is false.
     * The comparison is exact String equality.
     */
    public boolean belongsToOoi(String ooiId) { return mOfflineMap != null && mOfflineMap.getRelatedObject() != null && ooiId != null && ooiId.equals(mOfflineMap.getRelatedObject().getId()); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON keys are ignored rather than failing deserialization of the whole snippet data.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private OfflineMap mOfflineMap;
        private String mLocalOfflineMapId;
        private List<String> mLocalOfflineMapSourcesRegularExpressions;

        public Builder() { }

        /**
         * Carries over the references, so the OfflineMap and the list are shared with the source
         * object.
         */
        public Builder(OfflineMapSnippetData object) {
            mOfflineMap = object.mOfflineMap;
            mLocalOfflineMapId = object.mLocalOfflineMapId;
            mLocalOfflineMapSourcesRegularExpressions = object.mLocalOfflineMapSourcesRegularExpressions;
        }

        @JsonProperty("offlineMap")
        public Builder offlineMap(OfflineMap offlineMap) { mOfflineMap = offlineMap; return this; }

        @JsonProperty("localOfflineMapId")
        public Builder localOfflineMapId(String localOfflineMapId) { mLocalOfflineMapId = localOfflineMapId; return this; }

        @JsonProperty("localOfflineMapSourcesRegularExpressions")
        public Builder localOfflineMapSourcesRegularExpressions(List<String> localOfflineMapSourcesRegularExpressions) { mLocalOfflineMapSourcesRegularExpressions = localOfflineMapSourcesRegularExpressions; return this; }

        public OfflineMapSnippetData build() { return new OfflineMapSnippetData(this); }
    }
}

/*
 * Models a list of ContentPermission entries for JSON exchange, where each entry pairs an OoiType
 * with a set of Permission values. Each level deserializes through its own nested Builder, so
 * Jackson builds every ContentPermission first and then hands the finished list to the outer
 * Builder. On output, null and empty collections are both omitted, and the getters return empty
 * collections in place of null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * What a user may do with content, one entry per content type.
 */
@JsonDeserialize(builder = UserPermissions.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserPermissions {
    /**
     * Null when no content key was read or no list was set. getContent() hides this by returning
     * an empty list.
     */
    private final List<ContentPermission> mContent;

    protected UserPermissions(Builder builder) {
        mContent = builder.mContent;
    }

    /**
     * With NON_EMPTY, both a null field (returned as an empty list) and an empty list are left
     * out. So {"content":[]} and {} read back into objects that both serialize as {}.
     */
    @JsonProperty("content")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ContentPermission> getContent() { return mContent != null ? mContent : Collections.emptyList(); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private List<ContentPermission> mContent;

        public Builder() { }

        /**
         * Shares the same list instance with the source object instead of copying its elements.
         */
        public Builder(UserPermissions object) {
            mContent = object.mContent;
        }

        @JsonProperty("content")
        public Builder content(List<ContentPermission> content) { mContent = content; return this; }

        public UserPermissions build() { return new UserPermissions(this); }
    }

    /**
     * The permissions a user holds for the content of one type.
     */
    @JsonDeserialize(builder = ContentPermission.Builder.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ContentPermission {
        private final OoiType mType;
        /**
         * Because this is a Set, a permission that appears twice in the JSON array is stored once.
         */
        private final Set<Permission> mPermissions;

        protected ContentPermission(Builder builder) {
            mType = builder.mType;
            mPermissions = builder.mPermissions;
        }

        @JsonProperty("type")
        public OoiType getType() { return mType; }

        /**
         * Returns an empty set in place of null, so callers can iterate without a null check. The
         * same NON_EMPTY rule then drops the empty set from the output.
         */
        @JsonProperty("permissions")
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public Set<Permission> getPermissions() { return mPermissions != null ? mPermissions : Collections.emptySet(); }

        public Builder newBuilder() { return new Builder(this); }

        public static Builder builder() { return new Builder(); }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static final class Builder {
            private OoiType mType;
            private Set<Permission> mPermissions;

            public Builder() { }

            public Builder(ContentPermission object) {
                mType = object.mType;
                mPermissions = object.mPermissions;
            }

            @JsonProperty("type")
            public Builder type(OoiType type) { mType = type; return this; }

            @JsonProperty("permissions")
            public Builder permissions(Set<Permission> permissions) { mPermissions = permissions; return this; }

            public ContentPermission build() { return new ContentPermission(this); }
        }
    }
}

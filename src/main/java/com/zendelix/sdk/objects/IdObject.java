package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Base of the API objects: an id plus the JSON properties that no subclass names (for example the
 * sync layer's "localId"), which are kept so that an object writes back what it was read from.
 * Two IdObjects are equal when they have the same class and id.
 */
@JsonDeserialize(builder = IdObject.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IdObject implements Identifiable, Validatable {
    private final String mId;
    private final Map<String, Object> mAdditionalProperties;

    protected IdObject(BaseBuilder<?, ?> builder) {
        mId = builder.mId;
        mAdditionalProperties = builder.mAdditionalProperties.isEmpty()
                ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(builder.mAdditionalProperties));
    }

    @Override
    @JsonProperty("id")
    public String getId() {
        return mId;
    }

    /**
     * Returns a JSON property that no typed getter covers, or null; "id" gives the id the JSON held: the server's id,
     * which an object loaded from the local store by its local id keeps as "backendId" (LocalContentsDataSource).
     */
    public Object get(String key) {
        if ("id".equals(key)) return mAdditionalProperties.containsKey("backendId") ? mAdditionalProperties.get("backendId") : mId;
        return mAdditionalProperties.get(key);
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return mAdditionalProperties;
    }

    @Override
    @JsonIgnore
    public boolean isValid() {
        return mId != null && !mId.isEmpty();
    }

    @JsonIgnore
    public boolean isEmpty() {
        return mId == null || mId.isEmpty();
    }

    public BaseBuilder<?, ?> newBuilder() {
        return new Builder(this);
    }

    /** Typed as the base builder so that subclasses can declare their own builder(). */
    public static BaseBuilder<?, ?> builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(mId, ((IdObject) o).mId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + mId + "}";
    }

    public abstract static class BaseBuilder<B extends BaseBuilder<B, T>, T extends IdObject> {
        String mId;
        final Map<String, Object> mAdditionalProperties = new LinkedHashMap<>();

        protected BaseBuilder() { }

        protected BaseBuilder(IdObject object) {
            mId = object.mId;
            mAdditionalProperties.putAll(object.mAdditionalProperties);
        }

        public abstract B self();

        public abstract T build();

        public String getId() {
            return mId;
        }

        @JsonProperty("id")
        public B id(String id) {
            mId = id;
            return self();
        }

        /** Sets (or, with null, removes) a JSON property that no typed setter covers. */
        @JsonAnySetter
        public B set(String key, Object value) {
            if (value == null) mAdditionalProperties.remove(key);
            else mAdditionalProperties.put(key, value);
            return self();
        }
    }

    public static final class Builder extends BaseBuilder<Builder, IdObject> {
        public Builder() { }

        public Builder(IdObject object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public IdObject build() { return new IdObject(this); }
    }
}

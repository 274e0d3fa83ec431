package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.List;

@JsonDeserialize(builder = ConnectedAccount.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConnectedAccount {
    private final String mType;
    private final String mHelpKey;

    protected ConnectedAccount(Builder builder) {
        mType = builder.mType;
        mHelpKey = builder.mHelpKey;
    }

    @JsonProperty("type")
    public String getType() { return mType; }

    @JsonProperty("helpKey")
    public String getHelpKey() { return mHelpKey; }

    public static final class ListTypeReference extends com.fasterxml.jackson.core.type.TypeReference<List<ConnectedAccount>> { }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mType;
        private String mHelpKey;

        public Builder() { }

        public Builder(ConnectedAccount object) {
            mType = object.mType;
            mHelpKey = object.mHelpKey;
        }

        @JsonProperty("type")
        public Builder type(String type) { mType = type; return this; }

        @JsonProperty("helpKey")
        public Builder helpKey(String helpKey) { mHelpKey = helpKey; return this; }

        public ConnectedAccount build() { return new ConnectedAccount(this); }
    }
}

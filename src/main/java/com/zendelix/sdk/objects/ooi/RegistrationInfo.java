package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = RegistrationInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegistrationInfo {
    private final List<Label> mLabels;

    protected RegistrationInfo(Builder builder) {
        mLabels = builder.mLabels;
    }

    @JsonProperty("labels")
    public List<Label> getLabels() { return mLabels != null ? mLabels : Collections.emptyList(); }

    public boolean hasLabel(Label label) { return getLabels().contains(label); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private List<Label> mLabels;

        public Builder() { }

        public Builder(RegistrationInfo object) {
            mLabels = object.mLabels;
        }

        @JsonProperty("labels")
        public Builder labels(List<Label> labels) { mLabels = labels; return this; }

        public RegistrationInfo build() { return new RegistrationInfo(this); }
    }
}

/*
 * Describes the author of a content object (id, name, profile image id, workflow state and labels)
 * as an immutable value that Jackson builds through the nested Builder. Null fields are left out
 * on output, and the labels list also when empty; hasLabel() reads labels through the getter, so
 * it behaves the same whether the list was never set or is empty.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = Author.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Author {
    private final String mId;
    private final String mName;
    private final String mProfileImageId;
    private final Meta.WorkflowState mWorkflow;
    /**
     * Null when the JSON has no "labels"; only the getter swaps in an empty list.
     */
    private final List<Label> mLabels;

    protected Author(Builder builder) {
        mId = builder.mId;
        mName = builder.mName;
        mProfileImageId = builder.mProfileImageId;
        mWorkflow = builder.mWorkflow;
        mLabels = builder.mLabels;
    }

    @JsonProperty("id")
    public String getId() { return mId; }

    @JsonProperty("name")
    public String getName() { return mName; }

    @JsonProperty("profileImageId")
    public String getProfileImageId() { return mProfileImageId; }

    @JsonProperty("workflow")
    public Meta.WorkflowState getWorkflow() { return mWorkflow; }

    @JsonProperty("labels")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Label> getLabels() { return mLabels != null ? mLabels : Collections.emptyList(); }

    /**
     * Relies on List.contains and so on equals of Label; with labels null, getLabels() returns the
     * empty list and the result is false instead of a NullPointerException.
     */
    public boolean hasLabel(Label label) { return getLabels().contains(label); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mId;
        private String mName;
        private String mProfileImageId;
        private Meta.WorkflowState mWorkflow;
        private List<Label> mLabels;

        public Builder() { }

        /**
         * Copies all five fields by reference, so a null label list stays null in the new builder.
         */
        public Builder(Author object) {
            mId = object.mId;
            mName = object.mName;
            mProfileImageId = object.mProfileImageId;
            mWorkflow = object.mWorkflow;
            mLabels = object.mLabels;
        }

        @JsonProperty("id")
        public Builder id(String id) { mId = id; return this; }

        @JsonProperty("name")
        public Builder name(String name) { mName = name; return this; }

        @JsonProperty("profileImageId")
        public Builder profileImageId(String profileImageId) { mProfileImageId = profileImageId; return this; }

        @JsonProperty("workflow")
        public Builder workflow(Meta.WorkflowState workflow) { mWorkflow = workflow; return this; }

        @JsonProperty("labels")
        public Builder labels(List<Label> labels) { mLabels = labels; return this; }

        public Author build() { return new Author(this); }
    }
}

/*
 * Bundles the data attached to an object: author, source, timestamp, workflow state, external
 * info, permissions, licence, premium data, translations and a ranking. Jackson reads it through
 * the nested Builder and writes it through the getters, omitting nulls, empty lists and a zero
 * ranking. hasPermission() builds on getPermissions(), so both treat a missing list as empty.
 * WorkflowState converts the workflow string in each direction.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import java.util.Collections;
import java.util.List;

/** Who made an object, when, where it comes from and what the user may do with it. */
@JsonDeserialize(builder = Meta.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Meta {
    private final Author mAuthor;
    private final Source mSource;
    private final Timestamp mTimestamp;
    private final WorkflowState mWorkflow;
    private final IdObject mExternalInfo;
    /**
     * Both lists may be null here; the getters below replace null with an empty list.
     */
    private final List<Permission> mPermissions;
    private final License mLicense;
    private final Premium mPremium;
    private final List<String> mTranslation;
    private final int mRanking;

    protected Meta(Builder builder) {
        mAuthor = builder.mAuthor;
        mSource = builder.mSource;
        mTimestamp = builder.mTimestamp;
        mWorkflow = builder.mWorkflow;
        mExternalInfo = builder.mExternalInfo;
        mPermissions = builder.mPermissions;
        mLicense = builder.mLicense;
        mPremium = builder.mPremium;
        mTranslation = builder.mTranslation;
        mRanking = builder.mRanking;
    }

    @JsonProperty("author")
    public Author getAuthor() { return mAuthor; }

    @JsonProperty("source")
    public Source getSource() { return mSource; }

    @JsonProperty("timestamp")
    public Timestamp getTimestamp() { return mTimestamp; }

    @JsonProperty("workflow")
    public WorkflowState getWorkflow() { return mWorkflow; }

    @JsonProperty("externalInfo")
    public IdObject getExternalInfo() { return mExternalInfo; }

    /**
     * Returns an unmodifiable empty list when none was sent. NON_EMPTY then drops the key, as it
     * does for a list with no entries.
     */
    @JsonProperty("permissions")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Permission> getPermissions() { return mPermissions != null ? mPermissions : Collections.emptyList(); }

    @JsonProperty("license")
    public License getLicense() { return mLicense; }

    @JsonProperty("premium")
    public Premium getPremium() { return mPremium; }

    @JsonProperty("translation")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getTranslation() { return mTranslation != null ? mTranslation : Collections.emptyList(); }

    /**
     * Goes through getPermissions(), so a null list yields false instead of throwing. For example,
     * a Meta built with no permissions returns false for every argument. Matching uses
     * List.contains, which compares elements with equals.
     */
    public boolean hasPermission(Permission permission) { return getPermissions().contains(permission); }

    /** The object's position in the platform's ranking; 0 when none was sent. */
    @JsonProperty("ranking")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getRanking() { return mRanking; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Workflow stages as carried in the "workflow" key; getRawValue gives the string that is
     * written.
     */
    public static enum WorkflowState {
        NEW("new"),
        INCOMPLETE("incomplete"),
        COMPLETED("completed"),
        APPROVED("approved"),
        PUBLISHED("published"),
        REJECTED("rejected"),
        DELETED("deleted"),
        WASTE("waste");

        public final String mRawValue;

        WorkflowState(String rawValue) { mRawValue = rawValue; }

        @JsonValue
        public String getRawValue() { return mRawValue; }

        /**
         * Looks for an exact, case-sensitive match and returns null for anything else, so an
         * unknown stage such as "archived" produces a null WorkflowState.
         */
        @JsonCreator
        public static WorkflowState from(String rawValue) {
            for (WorkflowState value : values()) if (value.mRawValue.equals(rawValue)) return value;
            return null;
        }
    }

    /**
     * Unknown keys are ignored. Absent ones leave the references null and the ranking 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Author mAuthor;
        private Source mSource;
        private Timestamp mTimestamp;
        private WorkflowState mWorkflow;
        private IdObject mExternalInfo;
        private List<Permission> mPermissions;
        private License mLicense;
        private Premium mPremium;
        private List<String> mTranslation;
        private int mRanking;

        public Builder() { }

        /**
         * Copies references only, so the new builder and the source Meta share the same permission
         * and translation lists and nested objects.
         */
        public Builder(Meta object) {
            mAuthor = object.mAuthor;
            mSource = object.mSource;
            mTimestamp = object.mTimestamp;
            mWorkflow = object.mWorkflow;
            mExternalInfo = object.mExternalInfo;
            mPermissions = object.mPermissions;
            mLicense = object.mLicense;
            mPremium = object.mPremium;
            mTranslation = object.mTranslation;
            mRanking = object.mRanking;
        }

        @JsonProperty("author")
        public Builder author(Author author) { mAuthor = author; return this; }

        @JsonProperty("source")
        public Builder source(Source source) { mSource = source; return this; }

        @JsonProperty("timestamp")
        public Builder timestamp(Timestamp timestamp) { mTimestamp = timestamp; return this; }

        @JsonProperty("workflow")
        public Builder workflow(WorkflowState workflow) { mWorkflow = workflow; return this; }

        @JsonProperty("externalInfo")
        public Builder externalInfo(IdObject externalInfo) { mExternalInfo = externalInfo; return this; }

        @JsonProperty("permissions")
        public Builder permissions(List<Permission> permissions) { mPermissions = permissions; return this; }

        @JsonProperty("license")
        public Builder license(License license) { mLicense = license; return this; }

        @JsonProperty("premium")
        public Builder premium(Premium premium) { mPremium = premium; return this; }

        @JsonProperty("translation")
        public Builder translation(List<String> translation) { mTranslation = translation; return this; }

        /**
         * Any int is accepted; 0 matches the unset default and is not written back out.
         */
        @JsonProperty("ranking")
        public Builder ranking(int ranking) { mRanking = ranking; return this; }

        /**
         * Each call makes a new Meta holding the builder's current references.
         */
        public Meta build() { return new Meta(this); }
    }
}

/*
 * Adds task state to the shared snippet fields: an open flag, an inspection flag, a list of
 * related objects the task is for, and an inspection date kept as a string. Values are set on the
 * generic TaskBaseBuilder, whose setters return self() for chaining. When the final Builder
 * builds, the constructor copies them into final fields; Jackson reads JSON through that Builder.
 * apply dispatches to the action's handle overload for tasks.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = TaskSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class TaskSnippet extends OoiSnippetBase {
    private final boolean mIsOpen;
    /**
     * Written and read as "isInspection", although the field name and the builder setter drop the
     * "is".
     */
    private final boolean mInspection;
    private final List<RelatedOoi> mForContentList;
    /**
     * Kept as the raw string from the JSON or the builder; nothing here parses it or checks its
     * format.
     */
    private final String mDateOfInspection;

    protected TaskSnippet(TaskBaseBuilder<?, ?> builder) {
        super(builder);
        mIsOpen = builder.mIsOpen;
        mInspection = builder.mInspection;
        mForContentList = builder.mForContentList;
        mDateOfInspection = builder.mDateOfInspection;
    }

    /**
     * Omitted when false, so a task with false here has no "isOpen" key, and a read without the
     * key builds a task with false.
     */
    @JsonProperty("isOpen")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isOpen() { return mIsOpen; }

    @JsonProperty("isInspection")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isInspection() { return mInspection; }

    /**
     * A null list comes back as an immutable empty list, which NON_EMPTY then leaves out of the
     * JSON.
     */
    @JsonProperty("forContentList")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<RelatedOoi> getForContentList() { return mForContentList != null ? mForContentList : Collections.emptyList(); }

    @JsonProperty("dateOfInspection")
    public String getDateOfInspection() { return mDateOfInspection; }

    @Override
    public OoiType getType() { return OoiType.TASK; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public TaskBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class TaskBaseBuilder<B extends TaskBaseBuilder<B, T>, T extends TaskSnippet> extends OoiBaseBuilder<B, T> {
        boolean mIsOpen;
        boolean mInspection;
        List<RelatedOoi> mForContentList;
        String mDateOfInspection;

        protected TaskBaseBuilder() { }

        protected TaskBaseBuilder(TaskSnippet object) {
            super(object);
            mIsOpen = object.mIsOpen;
            mInspection = object.mInspection;
            mForContentList = object.mForContentList;
            mDateOfInspection = object.mDateOfInspection;
        }

        @JsonProperty("isOpen")
        public B isOpen(boolean isOpen) { mIsOpen = isOpen; return self(); }

        /**
         * Bound to the "isInspection" JSON key, matching the getter, so the flag survives a round
         * trip.
         */
        @JsonProperty("isInspection")
        public B inspection(boolean inspection) { mInspection = inspection; return self(); }

        @JsonProperty("forContentList")
        public B forContentList(List<RelatedOoi> forContentList) { mForContentList = forContentList; return self(); }

        @JsonProperty("dateOfInspection")
        public B dateOfInspection(String dateOfInspection) { mDateOfInspection = dateOfInspection; return self(); }
    }

    public static final class Builder extends TaskBaseBuilder<Builder, TaskSnippet> {
        public Builder() { }

        public Builder(TaskSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public TaskSnippet build() { return new TaskSnippet(this); }
    }
}

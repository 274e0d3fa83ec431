/*
 * Models a detailed task: the snippet's data plus texts, images, the assigned users as user
 * snippets, and a due time kept as a string. Jackson deserializes through the nested Builder and
 * serializes through the annotated getters. Both list getters report null as empty, so NON_EMPTY
 * drops them from the output. newBuilder copies every field into a Builder so the task can be
 * changed and rebuilt. The image helpers store a changed copy of the list, leaving any task built
 * earlier untouched.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * JSON input goes through the Builder's annotated setters and build(); Id.NONE disables type ids
 * for this class.
 */
@JsonDeserialize(builder = Task.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Task extends TaskSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    private final List<UserSnippet> mAssignees;
    private final String mDueAt;

    protected Task(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mAssignees = builder.mAssignees;
        mDueAt = builder.mDueAt;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    /**
     * Unset images read as an empty list, which NON_EMPTY then keeps out of the JSON.
     */
    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    /**
     * Assignees get the same handling: null reads as empty and an empty list is omitted.
     */
    @JsonProperty("assignees")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<UserSnippet> getAssignees() { return mAssignees != null ? mAssignees : Collections.emptyList(); }

    /** When the task is due, as an ISO 8601 timestamp. */
    @JsonProperty("dueAt")
    public String getDueAt() { return mDueAt; }

    /**
     * With this typed as Task, overload resolution selects the action's most specific handle
     * method.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends TaskBaseBuilder<Builder, Task> implements OoiDetailedBuilder<Builder, Task> {
        Texts mTexts;
        List<Image> mImages;
        List<UserSnippet> mAssignees;
        String mDueAt;

        public Builder() { }

        /**
         * super copies the snippet fields; lists are shared with the source task, not copied.
         */
        public Builder(Task object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mAssignees = object.mAssignees;
            mDueAt = object.mDueAt;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public Task build() { return new Task(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("assignees")
        public Builder assignees(List<UserSnippet> assignees) { mAssignees = assignees; return this; }

        /**
         * The value is stored as given; nothing here parses or checks its format.
         */
        @JsonProperty("dueAt")
        public Builder dueAt(String dueAt) { mDueAt = dueAt; return this; }

        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            // The copy keeps the source task's list as it was. Example: [A, B] with an image equal
            // to B becomes [A, B'] when replaceExisting is true and stays [A, B] when false; an
            // unmatched C gives [A, B, C].
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // Leaves an unset list null instead of creating an empty one.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            // Removes at most one element, the first equal to image.
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}

/*
 * Holds the detailed form of a comment: CommentSnippet's fields plus texts, images and a list of
 * answers held as CommentSnippet objects. Jackson builds it through Builder, whose @JsonProperty
 * setters match the JSON names. Code does the same with builder(), or with newBuilder(), which
 * copies an existing comment's values. The images and answers getters return an empty list for
 * null, and NON_EMPTY drops empty lists from written JSON.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = Comment.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Comment extends CommentSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    /**
     * Answers are stored as CommentSnippet, the lighter type this class extends.
     */
    private final List<CommentSnippet> mAnswers;

    /**
     * The builder's values are taken at this moment, so reassigning a builder field later does not
     * reach this object.
     */
    protected Comment(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mAnswers = builder.mAnswers;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    @JsonProperty("answers")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<CommentSnippet> getAnswers() { return mAnswers != null ? mAnswers : Collections.emptyList(); }

    /**
     * Double dispatch: this call chooses the action's handle overload for Comment.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends CommentBaseBuilder<Builder, Comment> implements OoiDetailedBuilder<Builder, Comment> {
        Texts mTexts;
        List<Image> mImages;
        List<CommentSnippet> mAnswers;

        public Builder() { }

        public Builder(Comment object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mAnswers = object.mAnswers;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public Comment build() { return new Comment(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("answers")
        public Builder answers(List<CommentSnippet> answers) { mAnswers = answers; return this; }

        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            // The method builds a fresh copy on each call, so newBuilder() never alters the source
            // comment's list. An equal image is replaced in place only when replaceExisting is
            // true, and an image with no equal entry is appended.
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // A null list is left null rather than replaced by an empty one.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}

/*
 * Immutable image snippet that tags an image with a set of relation flags and may attach video and
 * audio info, on top of OoiSnippetBase. Relations are read from and written to JSON as their raw
 * strings through the nested Relation enum. hasRelation() tests membership on a null-safe view of
 * the set. ImageBaseBuilder offers both whole-set replacement and a copying addRelation(), and
 * newBuilder() carries all values into a new Builder.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.AudioInfo;
import com.zendelix.sdk.objects.ooi.VideoInfo;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

@JsonDeserialize(builder = ImageSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class ImageSnippet extends OoiSnippetBase {
    private final Set<Relation> mRelations;
    private final VideoInfo mVideoInfo;
    private final AudioInfo mAudioInfo;

    protected ImageSnippet(ImageBaseBuilder<?, ?> builder) {
        super(builder);
        // Keeps the set reference from the builder. A set built through addRelation() is a fresh
        // LinkedHashSet owned by that builder.
        mRelations = builder.mRelations;
        mVideoInfo = builder.mVideoInfo;
        mAudioInfo = builder.mAudioInfo;
    }

    /**
     * Null becomes an empty set. With NON_EMPTY, both null and an empty set leave relations out of
     * the JSON.
     */
    @JsonProperty("relations")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Set<Relation> getRelations() { return mRelations != null ? mRelations : Collections.emptySet(); }

    @JsonProperty("videoInfo")
    public VideoInfo getVideoInfo() { return mVideoInfo; }

    @JsonProperty("audioInfo")
    public AudioInfo getAudioInfo() { return mAudioInfo; }

    @Override
    public OoiType getType() { return OoiType.IMAGE; }

    /**
     * Sends the action to its ImageSnippet handler.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }
    /**
     * Looks through getRelations(), so a snippet with no relation set answers false. For example,
     * relations {IS_PRIMARY, IS_GALLERY} make hasRelation(IS_GALLERY) true and
     * hasRelation(IS_PROFILE) false.
     */
    public boolean hasRelation(Relation relation) { return getRelations().contains(relation); }

    @Override
    public ImageBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public static enum Relation {
        IS_PRIMARY("isPrimary"),
        IS_GALLERY("isGallery"),
        IS_BACKGROUND("isBackground"),
        IS_PROFILE("isProfile"),
        IS_FOR_DRADEZO("isForDradezo");

        /**
         * The exact string used in JSON for this constant.
         */
        public final String mRawValue;

        Relation(String rawValue) { mRawValue = rawValue; }

        /**
         * Each constant serializes as its raw string; for example, IS_GALLERY becomes isGallery.
         */
        @JsonValue
        public String getRawValue() { return mRawValue; }

        /**
         * Matches the input against each raw value in declaration order, comparing
         * case-sensitively. isGallery maps to IS_GALLERY, while isgallery matches nothing.
         */
        @JsonCreator
        public static Relation from(String rawValue) {
            for (Relation value : values()) if (value.mRawValue.equals(rawValue)) return value;
            // An unknown string or null gives null here instead of an exception.
            return null;
        }
    }

    /**
     * Builder for the relation set and the media info. B keeps both addRelation() and the setters
     * returning the concrete builder.
     */
    public abstract static class ImageBaseBuilder<B extends ImageBaseBuilder<B, T>, T extends ImageSnippet> extends OoiBaseBuilder<B, T> {
        Set<Relation> mRelations;
        VideoInfo mVideoInfo;
        AudioInfo mAudioInfo;

        protected ImageBaseBuilder() { }

        protected ImageBaseBuilder(ImageSnippet object) {
            super(object);
            mRelations = object.mRelations;
            mVideoInfo = object.mVideoInfo;
            mAudioInfo = object.mAudioInfo;
        }

        /**
         * Replaces the whole set with the given reference, dropping anything added before.
         */
        @JsonProperty("relations")
        public B relations(Set<Relation> relations) { mRelations = relations; return self(); }

        @JsonProperty("videoInfo")
        public B videoInfo(VideoInfo videoInfo) { mVideoInfo = videoInfo; return self(); }

        @JsonProperty("audioInfo")
        public B audioInfo(AudioInfo audioInfo) { mAudioInfo = audioInfo; return self(); }
        /**
         * Copies the current set into a new LinkedHashSet before adding, so a set given to
         * relations() or shared with a source snippet is left unchanged. Insertion order is kept,
         * and adding a relation that is already present has no effect.
         */
        public B addRelation(Relation relation) {
            Set<Relation> relations = mRelations != null ? new LinkedHashSet<>(mRelations) : new LinkedHashSet<>();
            relations.add(relation);
            mRelations = relations;
            return self();
        }
    }

    /**
     * Concrete builder that Jackson fills per JSON key.
     */
    public static final class Builder extends ImageBaseBuilder<Builder, ImageSnippet> {
        public Builder() { }

        public Builder(ImageSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public ImageSnippet build() { return new ImageSnippet(this); }
    }
}

/*
 * Immutable comment snippet that holds the object it refers to, an integer assessment and an
 * experienced-at string, on top of the OoiSnippetBase fields. Jackson reads it by calling the
 * Builder's annotated setters and then build(), which hands the builder to the protected
 * constructor. Writing goes through the annotated getters. newBuilder() copies every field, base
 * fields included, into a fresh Builder so a caller can change one value and build a new snippet.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.RelatedOoi;

/**
 * Id.NONE switches off type ids for this class, so its JSON carries no type property and none is
 * expected when Jackson reads it through the Builder.
 */
@JsonDeserialize(builder = CommentSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class CommentSnippet extends OoiSnippetBase {
    private final RelatedOoi mForOoi;
    private final int mAssessment;
    private final String mExperiencedAt;

    /**
     * super(builder) fills the base fields first. The three own fields are then read straight from
     * the builder with no checks, so null and zero pass through unchanged.
     */
    protected CommentSnippet(CommentBaseBuilder<?, ?> builder) {
        super(builder);
        mForOoi = builder.mForOoi;
        mAssessment = builder.mAssessment;
        mExperiencedAt = builder.mExperiencedAt;
    }

    @JsonProperty("for")
    public RelatedOoi getFor() { return mForOoi; }

    /**
     * NON_DEFAULT leaves an assessment of 0 out of the JSON. Reading that JSON back leaves the
     * builder field at its int default of 0, so the value still round-trips.
     */
    @JsonProperty("assessment")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public int getAssessment() { return mAssessment; }

    @JsonProperty("experiencedAt")
    public String getExperiencedAt() { return mExperiencedAt; }

    @Override
    public OoiType getType() { return OoiType.COMMENT; }

    /**
     * Double dispatch: the call resolves to the handle overload for CommentSnippet, so an action
     * can treat each snippet type separately without casts.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public CommentBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Self-typed base builder. B is the concrete builder, so chained setters keep its type, and T
     * is the snippet it produces.
     */
    public abstract static class CommentBaseBuilder<B extends CommentBaseBuilder<B, T>, T extends CommentSnippet> extends OoiBaseBuilder<B, T> {
        RelatedOoi mForOoi;
        int mAssessment;
        String mExperiencedAt;

        protected CommentBaseBuilder() { }

        /**
         * Copies the base fields through super and then this type's three fields, so calling
         * build() on an unchanged copy gives a snippet with the same values.
         */
        protected CommentBaseBuilder(CommentSnippet object) {
            super(object);
            mForOoi = object.mForOoi;
            mAssessment = object.mAssessment;
            mExperiencedAt = object.mExperiencedAt;
        }

        @JsonProperty("for")
        public B forOoi(RelatedOoi forOoi) { mForOoi = forOoi; return self(); }

        @JsonProperty("assessment")
        public B assessment(int assessment) { mAssessment = assessment; return self(); }

        @JsonProperty("experiencedAt")
        public B experiencedAt(String experiencedAt) { mExperiencedAt = experiencedAt; return self(); }
    }

    /**
     * Concrete builder that Jackson creates through the public no-arg constructor. self() returns
     * this, so the inherited setters return Builder.
     */
    public static final class Builder extends CommentBaseBuilder<Builder, CommentSnippet> {
        public Builder() { }

        public Builder(CommentSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public CommentSnippet build() { return new CommentSnippet(this); }
    }
}

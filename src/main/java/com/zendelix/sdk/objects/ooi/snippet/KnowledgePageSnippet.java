/*
 * Knowledge page snippet that carries a teaser title and a flag for whether a page link is
 * provided, alongside OoiSnippetBase. Values reach the final fields from KnowledgePageBaseBuilder,
 * whether set by chained calls, by Jackson through the nested Builder, or copied in by
 * newBuilder(). The static builder() starts an empty Builder. A false flag is dropped from the
 * JSON output.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = KnowledgePageSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class KnowledgePageSnippet extends OoiSnippetBase {
    private final String mTeaserTitle;
    private final boolean mProvidesPageLink;

    /**
     * super(builder) fills the base fields, then the title and the flag are copied unchanged.
     */
    protected KnowledgePageSnippet(KnowledgePageBaseBuilder<?, ?> builder) {
        super(builder);
        mTeaserTitle = builder.mTeaserTitle;
        mProvidesPageLink = builder.mProvidesPageLink;
    }

    @JsonProperty("teaserTitle")
    public String getTeaserTitle() { return mTeaserTitle; }

    /**
     * NON_DEFAULT drops false, so providesPageLink appears only when true. Reading JSON without
     * the key leaves the builder flag false, which matches.
     */
    @JsonProperty("providesPageLink")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isProvidesPageLink() { return mProvidesPageLink; }

    @Override
    public OoiType getType() { return OoiType.KNOWLEDGE_PAGE; }

    /**
     * Dispatches to the action's KnowledgePageSnippet overload.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public KnowledgePageBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Same as new Builder(): the title starts null and the flag starts false.
     */
    public static Builder builder() { return new Builder(); }

    /**
     * Adds the teaser title and the link flag to the base builder chain.
     */
    public abstract static class KnowledgePageBaseBuilder<B extends KnowledgePageBaseBuilder<B, T>, T extends KnowledgePageSnippet> extends OoiBaseBuilder<B, T> {
        String mTeaserTitle;
        boolean mProvidesPageLink;

        protected KnowledgePageBaseBuilder() { }

        /**
         * Copies the base fields through super, then the title and the flag.
         */
        protected KnowledgePageBaseBuilder(KnowledgePageSnippet object) {
            super(object);
            mTeaserTitle = object.mTeaserTitle;
            mProvidesPageLink = object.mProvidesPageLink;
        }

        @JsonProperty("teaserTitle")
        public B teaserTitle(String teaserTitle) { mTeaserTitle = teaserTitle; return self(); }

        @JsonProperty("providesPageLink")
        public B providesPageLink(boolean providesPageLink) { mProvidesPageLink = providesPageLink; return self(); }
    }

    /**
     * Concrete builder returned by builder() and newBuilder(), and called by Jackson before
     * build().
     */
    public static final class Builder extends KnowledgePageBaseBuilder<Builder, KnowledgePageSnippet> {
        public Builder() { }

        public Builder(KnowledgePageSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public KnowledgePageSnippet build() { return new KnowledgePageSnippet(this); }
    }
}

/*
 * Document snippet that adds one url string to the OoiSnippetBase fields. The url is set through
 * the builder's url() setter, or through the url JSON key during deserialization. The protected
 * constructor copies it into a final field, getUrl() returns it unchanged, and newBuilder() copies
 * it back out for edits.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = DocumentSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class DocumentSnippet extends OoiSnippetBase {
    private final String mUrl;

    protected DocumentSnippet(DocumentBaseBuilder<?, ?> builder) {
        super(builder);
        // The url is stored as given, with no format check or normalisation.
        mUrl = builder.mUrl;
    }

    @JsonProperty("url")
    public String getUrl() { return mUrl; }

    @Override
    public OoiType getType() { return OoiType.DOCUMENT; }

    /**
     * Dispatches to the action's DocumentSnippet overload.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public DocumentBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Adds the url on top of the base builder fields. B keeps url() returning the concrete
     * builder.
     */
    public abstract static class DocumentBaseBuilder<B extends DocumentBaseBuilder<B, T>, T extends DocumentSnippet> extends OoiBaseBuilder<B, T> {
        String mUrl;

        protected DocumentBaseBuilder() { }

        protected DocumentBaseBuilder(DocumentSnippet object) {
            super(object);
            mUrl = object.mUrl;
        }

        @JsonProperty("url")
        public B url(String url) { mUrl = url; return self(); }
    }

    /**
     * Concrete builder that Jackson calls per JSON key before build().
     */
    public static final class Builder extends DocumentBaseBuilder<Builder, DocumentSnippet> {
        public Builder() { }

        public Builder(DocumentSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public DocumentSnippet build() { return new DocumentSnippet(this); }
    }
}

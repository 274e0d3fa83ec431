/*
 * Holds an immutable title, description and option list that Jackson reads and writes. Reading
 * goes through the nested Builder: its annotated setters receive the JSON keys, then build() hands
 * the fields to the protected constructor. Writing reads the annotated getters. newBuilder()
 * starts a copy that can be changed and rebuilt without touching the original.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

/** One titled section of a ConsentAttribute, holding its options. */
@JsonDeserialize(builder = ConsentSection.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConsentSection {
    private final String mTitle;
    private final String mDescription;
    private final List<ConsentOption> mOptions;

    protected ConsentSection(Builder builder) {
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mOptions = builder.mOptions;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("description")
    public String getDescription() { return mDescription; }

    /**
     * An absent list is never exposed as null, because the getter substitutes an empty list and
     * NON_EMPTY then drops it from output. So a section built with no options writes no "options"
     * key, reads back with a null field, and again yields the empty list.
     */
    @JsonProperty("options")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ConsentOption> getOptions() { return mOptions != null ? mOptions : Collections.emptyList(); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private String mDescription;
        private List<ConsentOption> mOptions;

        public Builder() { }

        public Builder(ConsentSection object) {
            mTitle = object.mTitle;
            mDescription = object.mDescription;
            mOptions = object.mOptions;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("description")
        public Builder description(String description) { mDescription = description; return this; }

        @JsonProperty("options")
        public Builder options(List<ConsentOption> options) { mOptions = options; return this; }

        public ConsentSection build() { return new ConsentSection(this); }
    }
}

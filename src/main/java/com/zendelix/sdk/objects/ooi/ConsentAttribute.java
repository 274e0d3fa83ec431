/*
 * Immutable group of consent settings made of a name, a description and a list of ConsentSection
 * entries. Jackson reads it through the nested Builder, and newBuilder() copies it back into one.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = ConsentAttribute.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConsentAttribute {
    private final String mName;
    private final String mDescription;
    /**
     * Holds the builder's list reference, not a copy, so edits to that list after build() are
     * visible here.
     */
    private final List<ConsentSection> mSections;

    protected ConsentAttribute(Builder builder) {
        mName = builder.mName;
        mDescription = builder.mDescription;
        mSections = builder.mSections;
    }

    /** The consent type this attribute groups, e.g. "privacy". */
    @JsonProperty("name")
    public String getName() { return mName; }

    @JsonProperty("description")
    public String getDescription() { return mDescription; }

    /**
     * Returns an empty list when no sections were set, and NON_EMPTY keeps both null and an empty
     * list out of the JSON.
     */
    @JsonProperty("sections")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ConsentSection> getSections() { return mSections != null ? mSections : Collections.emptyList(); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON fields are skipped instead of failing deserialization. A missing sections field
     * leaves the list null until the getter substitutes an empty one.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mName;
        private String mDescription;
        private List<ConsentSection> mSections;

        public Builder() { }

        public Builder(ConsentAttribute object) {
            mName = object.mName;
            mDescription = object.mDescription;
            mSections = object.mSections;
        }

        @JsonProperty("name")
        public Builder name(String name) { mName = name; return this; }

        @JsonProperty("description")
        public Builder description(String description) { mDescription = description; return this; }

        @JsonProperty("sections")
        public Builder sections(List<ConsentSection> sections) { mSections = sections; return this; }

        public ConsentAttribute build() { return new ConsentAttribute(this); }
    }
}

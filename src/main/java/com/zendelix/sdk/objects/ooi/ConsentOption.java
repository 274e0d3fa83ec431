/*
 * Holds a title, a description and a list of ConsentSetting entries as an immutable value. Jackson
 * fills the nested Builder and build() hands it to the protected constructor, while newBuilder()
 * starts a Builder from an existing option.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

/** One titled option of a ConsentSection, holding the settings the user can switch. */
@JsonDeserialize(builder = ConsentOption.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConsentOption {
    private final String mTitle;
    private final String mDescription;
    /**
     * The list passed to settings() is stored as is, so the option and the caller share one
     * instance.
     */
    private final List<ConsentSetting> mSettings;

    protected ConsentOption(Builder builder) {
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mSettings = builder.mSettings;
    }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("description")
    public String getDescription() { return mDescription; }

    /**
     * Returns an empty list for an option built without settings, letting callers loop without a
     * null check; NON_EMPTY then omits the property on output.
     */
    @JsonProperty("settings")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<ConsentSetting> getSettings() { return mSettings != null ? mSettings : Collections.emptyList(); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTitle;
        private String mDescription;
        private List<ConsentSetting> mSettings;

        public Builder() { }

        /**
         * Copies all three fields, the settings list by reference, so replacing the list with
         * settings() on the copy leaves the original option unchanged.
         */
        public Builder(ConsentOption object) {
            mTitle = object.mTitle;
            mDescription = object.mDescription;
            mSettings = object.mSettings;
        }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("description")
        public Builder description(String description) { mDescription = description; return this; }

        @JsonProperty("settings")
        public Builder settings(List<ConsentSetting> settings) { mSettings = settings; return this; }

        public ConsentOption build() { return new ConsentOption(this); }
    }
}

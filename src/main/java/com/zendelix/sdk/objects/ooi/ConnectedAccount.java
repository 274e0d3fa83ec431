/*
 * Describes one external account that can be linked: its type, help key, title, description and
 * image, the name of the consent attributes tied to it, a button URL and whether it is connected.
 * Instances are immutable and come from Jackson via the nested Builder. ListTypeReference lets a
 * whole JSON array be read into a List of them at once. newBuilder() copies every field into a new
 * Builder so a changed copy can be built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import java.util.List;

@JsonDeserialize(builder = ConnectedAccount.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConnectedAccount {
    private final String mType;
    private final String mHelpKey;
    private final String mTitle;
    private final String mDescription;
    private final ImageSnippet mPrimaryImage;
    /**
     * Only the name string is kept here, not a ConsentAttribute object.
     */
    private final String mConsentAttributesName;
    private final String mButtonUrl;
    /**
     * Primitive, so a missing "connected" field reads as false. Its getter has no NON_DEFAULT
     * rule, so false is still written out, unlike the null strings that the class-level NON_NULL
     * drops.
     */
    private final boolean mConnected;

    protected ConnectedAccount(Builder builder) {
        mType = builder.mType;
        mHelpKey = builder.mHelpKey;
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mPrimaryImage = builder.mPrimaryImage;
        mConsentAttributesName = builder.mConsentAttributesName;
        mButtonUrl = builder.mButtonUrl;
        mConnected = builder.mConnected;
    }

    @JsonProperty("type")
    public String getType() { return mType; }

    @JsonProperty("helpKey")
    public String getHelpKey() { return mHelpKey; }

    @JsonProperty("title")
    public String getTitle() { return mTitle; }

    @JsonProperty("description")
    public String getDescription() { return mDescription; }

    @JsonProperty("primaryImage")
    public ImageSnippet getPrimaryImage() { return mPrimaryImage; }

    @JsonProperty("consentAttributesName")
    public String getConsentAttributesName() { return mConsentAttributesName; }

    @JsonProperty("buttonUrl")
    public String getButtonUrl() { return mButtonUrl; }

    @JsonProperty("connected")
    public boolean isConnected() { return mConnected; }

    /**
     * Subclassing TypeReference keeps the generic type List<ConnectedAccount> available at runtime
     * despite erasure. It can be passed to an ObjectMapper read, e.g. readValue(json, new
     * ListTypeReference()), to get typed elements instead of maps.
     */
    public static final class ListTypeReference extends com.fasterxml.jackson.core.type.TypeReference<List<ConnectedAccount>> { }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mType;
        private String mHelpKey;
        private String mTitle;
        private String mDescription;
        private ImageSnippet mPrimaryImage;
        private String mConsentAttributesName;
        private String mButtonUrl;
        private boolean mConnected;

        public Builder() { }

        /**
         * Copies all eight fields, the image reference included, so build() on an unmodified copy
         * reproduces the same values.
         */
        public Builder(ConnectedAccount object) {
            mType = object.mType;
            mHelpKey = object.mHelpKey;
            mTitle = object.mTitle;
            mDescription = object.mDescription;
            mPrimaryImage = object.mPrimaryImage;
            mConsentAttributesName = object.mConsentAttributesName;
            mButtonUrl = object.mButtonUrl;
            mConnected = object.mConnected;
        }

        @JsonProperty("type")
        public Builder type(String type) { mType = type; return this; }

        @JsonProperty("helpKey")
        public Builder helpKey(String helpKey) { mHelpKey = helpKey; return this; }

        @JsonProperty("title")
        public Builder title(String title) { mTitle = title; return this; }

        @JsonProperty("description")
        public Builder description(String description) { mDescription = description; return this; }

        @JsonProperty("primaryImage")
        public Builder primaryImage(ImageSnippet primaryImage) { mPrimaryImage = primaryImage; return this; }

        @JsonProperty("consentAttributesName")
        public Builder consentAttributesName(String consentAttributesName) { mConsentAttributesName = consentAttributesName; return this; }

        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String buttonUrl) { mButtonUrl = buttonUrl; return this; }

        @JsonProperty("connected")
        public Builder connected(boolean connected) { mConnected = connected; return this; }

        public ConnectedAccount build() { return new ConnectedAccount(this); }
    }
}

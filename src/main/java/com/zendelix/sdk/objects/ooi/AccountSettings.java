/*
 * Holds a user's account settings as an immutable object built through its nested Builder, which
 * Jackson uses when reading JSON and which newBuilder() preloads from an existing object for
 * changed copies. Only non-null fields are written out, and the private zones list is also left
 * out when empty.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = AccountSettings.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccountSettings {
    private final TranslationPreference mTranslationPreference;
    /**
     * Stays null when the JSON has no "privateZones"; getPrivateZones() hides this, while the
     * Builder's copy constructor keeps the null.
     */
    private final List<SyvaVan> mPrivateZones;
    private final PelvaNix mPelvaNix;

    protected AccountSettings(Builder builder) {
        mTranslationPreference = builder.mTranslationPreference;
        mPrivateZones = builder.mPrivateZones;
        mPelvaNix = builder.mPelvaNix;
    }

    @JsonProperty("translationPreference")
    public TranslationPreference getTranslationPreference() { return mTranslationPreference; }

    /**
     * NON_EMPTY drops both a null and an empty list from the output, since the getter turns null
     * into an empty list anyway.
     */
    @JsonProperty("privateZones")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<SyvaVan> getPrivateZones() { return mPrivateZones != null ? mPrivateZones : Collections.emptyList(); }

    @JsonProperty("pelvaNix")
    public PelvaNix getPelvaNix() { return mPelvaNix; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private TranslationPreference mTranslationPreference;
        private List<SyvaVan> mPrivateZones;
        private PelvaNix mPelvaNix;

        /**
         * Jackson needs this no-argument constructor to create the builder before calling the
         * annotated setters.
         */
        public Builder() { }

        /**
         * Copies the three fields by reference, so the list and nested objects are shared with the
         * source object.
         */
        public Builder(AccountSettings object) {
            mTranslationPreference = object.mTranslationPreference;
            mPrivateZones = object.mPrivateZones;
            mPelvaNix = object.mPelvaNix;
        }

        @JsonProperty("translationPreference")
        public Builder translationPreference(TranslationPreference translationPreference) { mTranslationPreference = translationPreference; return this; }

        @JsonProperty("privateZones")
        public Builder privateZones(List<SyvaVan> privateZones) { mPrivateZones = privateZones; return this; }

        @JsonProperty("pelvaNix")
        public Builder pelvaNix(PelvaNix pelvaNix) { mPelvaNix = pelvaNix; return this; }

        public AccountSettings build() { return new AccountSettings(this); }
    }
}

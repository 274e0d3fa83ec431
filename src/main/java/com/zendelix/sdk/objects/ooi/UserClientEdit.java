/*
 * Holds a Metrics value and a country identifier for JSON exchange. Deserialization goes through
 * the nested Builder: Jackson sets each matching key on a fresh Builder, ignores unknown keys and
 * calls build(). When writing, a field that is null is left out.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = UserClientEdit.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserClientEdit {
    private final Metrics mMetrics;
    /**
     * Kept as an unvalidated string; nothing here checks it against a list of countries.
     */
    private final String mCountryId;

    protected UserClientEdit(Builder builder) {
        mMetrics = builder.mMetrics;
        mCountryId = builder.mCountryId;
    }

    @JsonProperty("metrics")
    public Metrics getMetrics() { return mMetrics; }

    /** The country code the user picked in the profile editor. */
    @JsonProperty("countryId")
    public String getCountryId() { return mCountryId; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Metrics mMetrics;
        private String mCountryId;

        public Builder() { }

        /**
         * Copies both references, so newBuilder() can change one field (for example countryId)
         * while keeping the same Metrics instance.
         */
        public Builder(UserClientEdit object) {
            mMetrics = object.mMetrics;
            mCountryId = object.mCountryId;
        }

        @JsonProperty("metrics")
        public Builder metrics(Metrics metrics) { mMetrics = metrics; return this; }

        @JsonProperty("countryId")
        public Builder countryId(String countryId) { mCountryId = countryId; return this; }

        public UserClientEdit build() { return new UserClientEdit(this); }
    }
}

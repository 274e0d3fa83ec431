/*
 * Immutable JSON value for winter conditions: a set of SkiingTechnique values and the last
 * grooming time kept as an unparsed string. Jackson reads it through Builder. Null fields are
 * dropped on write, and the technique set is also dropped when it is empty.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.Set;

@JsonDeserialize(builder = WinterInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WinterInfo {
    /**
     * Held as a Set, so a technique repeated in the input appears once.
     */
    private final Set<SkiingTechnique> mCrossCountrySkiingTechniques;
    private final String mLastGrooming;

    protected WinterInfo(Builder builder) {
        mCrossCountrySkiingTechniques = builder.mCrossCountrySkiingTechniques;
        mLastGrooming = builder.mLastGrooming;
    }

    @JsonProperty("crossCountrySkiingTechniques")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Set<SkiingTechnique> getCrossCountrySkiingTechniques() { return mCrossCountrySkiingTechniques != null ? mCrossCountrySkiingTechniques : Collections.emptySet(); }

    /**
     * Returned exactly as received; no parsing, validation or time-zone handling is done on this
     * string.
     */
    @JsonProperty("lastGrooming")
    public String getLastGrooming() { return mLastGrooming; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Set<SkiingTechnique> mCrossCountrySkiingTechniques;
        private String mLastGrooming;

        public Builder() { }

        public Builder(WinterInfo object) {
            // Shares the set reference with the source object rather than copying its elements.
            mCrossCountrySkiingTechniques = object.mCrossCountrySkiingTechniques;
            mLastGrooming = object.mLastGrooming;
        }

        @JsonProperty("crossCountrySkiingTechniques")
        public Builder crossCountrySkiingTechniques(Set<SkiingTechnique> crossCountrySkiingTechniques) { mCrossCountrySkiingTechniques = crossCountrySkiingTechniques; return this; }

        @JsonProperty("lastGrooming")
        public Builder lastGrooming(String lastGrooming) { mLastGrooming = lastGrooming; return this; }

        public WinterInfo build() { return new WinterInfo(this); }
    }
}

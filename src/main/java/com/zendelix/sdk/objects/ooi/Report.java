/*
 * Holds one report: a validity window, its texts, a list of dangers and a history of earlier
 * reports. History entries are themselves Report objects, so a report nests others as deep as the
 * data goes. Both lists come back empty rather than null. The nested Builder assembles instances
 * for callers and for Jackson.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = Report.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Report {
    private final ReportValidity mValid;
    private final Texts mTexts;
    private final List<Danger> mDangers;
    /**
     * Self-referential: each entry can carry its own history in turn.
     */
    private final List<Report> mHistory;

    protected Report(Builder builder) {
        mValid = builder.mValid;
        mTexts = builder.mTexts;
        mDangers = builder.mDangers;
        mHistory = builder.mHistory;
    }

    @JsonProperty("valid")
    public ReportValidity getValid() { return mValid; }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    /**
     * With NON_EMPTY, a null list and an empty list both produce no "dangers" key.
     */
    @JsonProperty("dangers")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Danger> getDangers() { return mDangers != null ? mDangers : Collections.emptyList(); }

    /**
     * Follows the same null-to-empty rule. On reading, each nested entry goes through this same
     * Builder.
     */
    @JsonProperty("history")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Report> getHistory() { return mHistory != null ? mHistory : Collections.emptyList(); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private ReportValidity mValid;
        private Texts mTexts;
        private List<Danger> mDangers;
        private List<Report> mHistory;

        public Builder() { }

        /**
         * Lists are taken by reference, so the builder and the source report share the same list
         * objects.
         */
        public Builder(Report object) {
            mValid = object.mValid;
            mTexts = object.mTexts;
            mDangers = object.mDangers;
            mHistory = object.mHistory;
        }

        @JsonProperty("valid")
        public Builder valid(ReportValidity valid) { mValid = valid; return this; }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("dangers")
        public Builder dangers(List<Danger> dangers) { mDangers = dangers; return this; }

        @JsonProperty("history")
        public Builder history(List<Report> history) { mHistory = history; return this; }

        public Report build() { return new Report(this); }
    }
}

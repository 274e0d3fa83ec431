/*
 * Holds a ticket link string and a list of labels, built through the nested Builder both by
 * callers and by Jackson. getLabels() turns a missing list into an empty one, and hasLabel()
 * checks membership through it, so neither has to deal with null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = RegistrationInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegistrationInfo {
    private final String mTicketUrl;
    private final List<Label> mLabels;

    protected RegistrationInfo(Builder builder) {
        mTicketUrl = builder.mTicketUrl;
        mLabels = builder.mLabels;
    }

    @JsonProperty("ticketUrl")
    public String getTicketUrl() { return mTicketUrl; }

    /**
     * Returns an empty list instead of null. With NON_EMPTY, a null or empty list writes no
     * "labels" key, so both read back the same way.
     */
    @JsonProperty("labels")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Label> getLabels() { return mLabels != null ? mLabels : Collections.emptyList(); }

    /**
     * Uses the list's contains, and so Label's equals. It returns false when no list was set.
     */
    public boolean hasLabel(Label label) { return getLabels().contains(label); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mTicketUrl;
        private List<Label> mLabels;

        public Builder() { }

        public Builder(RegistrationInfo object) {
            mTicketUrl = object.mTicketUrl;
            // Takes the same list reference rather than a copy, so the source object and this
            // builder share one list.
            mLabels = object.mLabels;
        }

        @JsonProperty("ticketUrl")
        public Builder ticketUrl(String ticketUrl) { mTicketUrl = ticketUrl; return this; }

        @JsonProperty("labels")
        public Builder labels(List<Label> labels) { mLabels = labels; return this; }

        public RegistrationInfo build() { return new RegistrationInfo(this); }
    }
}

/*
 * Immutable JSON value that points to a video either by an ID or by an external URL. Jackson reads
 * it through the Builder and writes it through the annotated getters, leaving out null fields.
 * newBuilder seeds a fresh Builder with both fields, so a changed copy can be built while the
 * original stays as it is.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = VideoInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VideoInfo {
    private final String mYoutubeId;
    private final String mExternalVideoUrl;

    protected VideoInfo(Builder builder) {
        mYoutubeId = builder.mYoutubeId;
        mExternalVideoUrl = builder.mExternalVideoUrl;
    }

    @JsonProperty("youtubeId")
    public String getYoutubeId() { return mYoutubeId; }

    @JsonProperty("externalVideoUrl")
    public String getExternalVideoUrl() { return mExternalVideoUrl; }

    @JsonIgnore
    public boolean isValid() { return mYoutubeId != null || mExternalVideoUrl != null; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Unknown JSON keys are skipped instead of failing deserialization, so extra fields in input
     * still parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mYoutubeId;
        private String mExternalVideoUrl;

        public Builder() { }

        public Builder(VideoInfo object) {
            mYoutubeId = object.mYoutubeId;
            mExternalVideoUrl = object.mExternalVideoUrl;
        }

        @JsonProperty("youtubeId")
        public Builder youtubeId(String youtubeId) { mYoutubeId = youtubeId; return this; }

        @JsonProperty("externalVideoUrl")
        public Builder externalVideoUrl(String externalVideoUrl) { mExternalVideoUrl = externalVideoUrl; return this; }

        public VideoInfo build() { return new VideoInfo(this); }
    }
}

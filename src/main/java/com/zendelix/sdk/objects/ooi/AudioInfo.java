/*
 * Wraps the file reference of an audio item as an immutable value built through its Builder, with
 * isValid() telling whether a file is set at all.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = AudioInfo.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AudioInfo {
    private final String mAudioFile;

    protected AudioInfo(Builder builder) {
        mAudioFile = builder.mAudioFile;
    }

    @JsonProperty("audioFile")
    public String getAudioFile() { return mAudioFile; }

    @JsonIgnore
    public boolean isValid() { return mAudioFile != null && !mAudioFile.isEmpty(); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private String mAudioFile;

        public Builder() { }

        public Builder(AudioInfo object) {
            mAudioFile = object.mAudioFile;
        }

        @JsonProperty("audioFile")
        public Builder audioFile(String audioFile) { mAudioFile = audioFile; return this; }

        public AudioInfo build() { return new AudioInfo(this); }
    }
}

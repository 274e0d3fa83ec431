package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;

/**
 * A crossing on a navigation route (read from the properties of a route feature) and how it is
 * announced.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Crossing
{
    @JsonProperty("announcement")
    private Announcement mAnnouncement;

    @JsonProperty("announcement")
    public Announcement getAnnouncement()
    {
        return mAnnouncement;
    }

    /**
     * Where a crossing is announced, its sign, and the sentences spoken for it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Announcement
    {
        @JsonProperty("point")
        private ApiLocation mPoint;
        @JsonProperty("sign")
        private Sign mSign;
        @JsonProperty("speech")
        private Speech mSpeech;

        @JsonProperty("point")
        public ApiLocation getPoint()
        {
            return mPoint;
        }

        @JsonProperty("sign")
        public Sign getSign()
        {
            return mSign;
        }

        @JsonProperty("speech")
        public Speech getSpeech()
        {
            return mSpeech;
        }
    }

    /**
     * The sentences spoken before, at and after a crossing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Speech
    {
        @JsonProperty("beforeCrossing")
        private String mBeforeCrossing;
        @JsonProperty("atCrossing")
        private String mAtCrossing;
        @JsonProperty("afterCrossing")
        private String mAfterCrossing;

        @JsonProperty("beforeCrossing")
        public String getBeforeCrossing()
        {
            return mBeforeCrossing;
        }

        @JsonProperty("atCrossing")
        public String getAtCrossing()
        {
            return mAtCrossing;
        }

        @JsonProperty("afterCrossing")
        public String getAfterCrossing()
        {
            return mAfterCrossing;
        }
    }
}

package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The sign of a crossing: which way to go.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sign
{
    @JsonProperty("code")
    private Code mCode;

    @JsonProperty("code")
    public Code getCode()
    {
        return mCode;
    }

    /** The text shown with the sign, e.g. the way to turn into; may be null. */
    @JsonProperty("text")
    private String mText;

    @JsonProperty("text")
    public String getText()
    {
        return mText;
    }

    /**
     * The directions a crossing can ask for.
     */
    public enum Code
    {
        @JsonProperty("straight")
        STRAIGHT,
        @JsonProperty("slightLeft")
        SLIGHT_LEFT,
        @JsonProperty("left")
        LEFT,
        @JsonProperty("sharpLeft")
        SHARP_LEFT,
        @JsonProperty("slightRight")
        SLIGHT_RIGHT,
        @JsonProperty("right")
        RIGHT,
        @JsonProperty("sharpRight")
        SHARP_RIGHT,
        @JsonProperty("uTurn")
        U_TURN,
        @JsonProperty("mountainPass")
        MOUNTAINPASS,
        @JsonProperty("mountainPassSummit")
        MOUNTAINPASS_SUMMIT;

        /** The codes of mountain passes, which are announced without a direction. */
        public static final Set<Code> MOUNTAINPASS_CODES =
            Collections.unmodifiableSet(EnumSet.of(MOUNTAINPASS, MOUNTAINPASS_SUMMIT));
    }
}

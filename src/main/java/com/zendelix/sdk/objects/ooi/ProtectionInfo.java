/*
 * Enumerates eight protection kinds, split into belay-station and intermediate-belay variants.
 * Each is tied to the exact string used for it in JSON and converted through getRawValue() and
 * from().
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum ProtectionInfo {
    BELAY_STATION_REDIRECTION_ROPING("belayStationRedirectionRoping"),
    BELAY_STATION_DRILLING_BOLT("belayStationDrillingBolt"),
    BELAY_STATION_NORMAL_BOLT("belayStationNormalBolt"),
    BELAY_STATION_MOBILE_SAFETY_AGENT("belayStationMobileSafetyAgent"),
    INTERMEDIATE_BELAY_SPORADIC_BOLT("intermediateBelaySporadicBolt"),
    INTERMEDIATE_BELAY_DRILLING_BOLT("intermediateBelayDrillingBolt"),
    INTERMEDIATE_BELAY_NORMAL_BOLT("intermediateBelayNormalBolt"),
    INTERMEDIATE_BELAY_MOBILE_SAFETY_AGENT("intermediateBelayMobileSafetyAgent");

    public final String mRawValue;

    ProtectionInfo(String rawValue) { mRawValue = rawValue; }

    @JsonValue
    public String getRawValue() { return mRawValue; }

    @JsonCreator
    public static ProtectionInfo from(String rawValue) {
        // Scans the values in order with a case-sensitive equals. For example,
        // "belayStationNormalBolt" gives BELAY_STATION_NORMAL_BOLT, while null or an unlisted
        // string returns null.
        for (ProtectionInfo value : values()) if (value.mRawValue.equals(rawValue)) return value;
        return null;
    }
}

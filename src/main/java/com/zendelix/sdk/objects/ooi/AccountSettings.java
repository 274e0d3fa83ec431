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
    private final List<ApiLocation> mPrivateZones;
    private final PelvaNix mPelvaNix;

    protected AccountSettings(Builder builder) {
        mPrivateZones = builder.mPrivateZones;
        mPelvaNix = builder.mPelvaNix;
    }

    @JsonProperty("privateZones")
    public List<ApiLocation> getPrivateZones() { return mPrivateZones != null ? mPrivateZones : Collections.emptyList(); }

    @JsonProperty("pelvaNix")
    public PelvaNix getPelvaNix() { return mPelvaNix; }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private List<ApiLocation> mPrivateZones;
        private PelvaNix mPelvaNix;

        public Builder() { }

        public Builder(AccountSettings object) {
            mPrivateZones = object.mPrivateZones;
            mPelvaNix = object.mPelvaNix;
        }

        @JsonProperty("privateZones")
        public Builder privateZones(List<ApiLocation> privateZones) { mPrivateZones = privateZones; return this; }

        @JsonProperty("pelvaNix")
        public Builder pelvaNix(PelvaNix pelvaNix) { mPelvaNix = pelvaNix; return this; }

        public AccountSettings build() { return new AccountSettings(this); }
    }
}

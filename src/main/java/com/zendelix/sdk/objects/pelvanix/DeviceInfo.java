/*
 * Holds the device details attached to a position message as an immutable value. Jackson reads it
 * through the Builder named in @JsonDeserialize: each JSON key goes to the setter with the same
 * @JsonProperty name, and build() copies the five strings into the final fields. Code builds one
 * the same way with builder().
 */
package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The device a position message comes from.
 */
@JsonDeserialize(builder = DeviceInfo.Builder.class)
public class DeviceInfo
{
    private final String mName;
    private final String mModel;
    private final String mVersion;
    private final String mAppVersion;
    private final String mExternalId;

    /**
     * Private, so a Builder is the only way to get an instance. A key never set stays null here.
     */
    private DeviceInfo(Builder builder)
    {
        mName = builder.mName;
        mModel = builder.mModel;
        mVersion = builder.mVersion;
        mAppVersion = builder.mAppVersion;
        mExternalId = builder.mExternalId;
    }

    @JsonProperty("name")
    public String getName()
    {
        return mName;
    }

    @JsonProperty("model")
    public String getModel()
    {
        return mModel;
    }

    @JsonProperty("version")
    public String getVersion()
    {
        return mVersion;
    }

    @JsonProperty("appVersion")
    public String getAppVersion()
    {
        return mAppVersion;
    }

    @JsonProperty("externalId")
    public String getExternalId()
    {
        return mExternalId;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Unknown keys are ignored here, on the builder, because Jackson reads this type through the
     * builder and not through DeviceInfo.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder
    {
        private String mName;
        private String mModel;
        private String mVersion;
        private String mAppVersion;
        private String mExternalId;

        @JsonProperty("name")
        public Builder name(String name)
        {
            mName = name;
            return this;
        }

        @JsonProperty("model")
        public Builder model(String model)
        {
            mModel = model;
            return this;
        }

        @JsonProperty("version")
        public Builder version(String version)
        {
            mVersion = version;
            return this;
        }

        @JsonProperty("appVersion")
        public Builder appVersion(String appVersion)
        {
            mAppVersion = appVersion;
            return this;
        }

        @JsonProperty("externalId")
        public Builder externalId(String externalId)
        {
            mExternalId = externalId;
            return this;
        }

        /**
         * Can be called more than once. Each call returns a new DeviceInfo holding the builder's
         * current values, so later setter calls do not affect objects already built.
         */
        public DeviceInfo build()
        {
            return new DeviceInfo(this);
        }
    }
}

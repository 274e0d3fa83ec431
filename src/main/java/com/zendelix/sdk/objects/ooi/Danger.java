/*
 * Describes one danger entry: the part of the day it covers, its DangerLevels and the Exposition
 * values it applies to, built from JSON through the nested Builder and written back through the
 * getters.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.Set;

@JsonDeserialize(builder = Danger.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Danger {
    private final Daytime mDaytime;
    private final DangerLevels mDangerLevels;
    /**
     * A Set, so an aspect repeated in the JSON array is stored once.
     */
    private final Set<Exposition> mExposition;

    protected Danger(Builder builder) {
        mDaytime = builder.mDaytime;
        mDangerLevels = builder.mDangerLevels;
        mExposition = builder.mExposition;
    }

    @JsonProperty("daytime")
    public Daytime getDaytime() { return mDaytime; }

    @JsonProperty("dangerLevels")
    public DangerLevels getDangerLevels() { return mDangerLevels; }

    /** The slope aspects the danger applies to; empty when none are given. */
    @JsonProperty("exposition")
    public Set<Exposition> getExposition() { return mExposition != null ? mExposition : Collections.emptySet(); }

    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Builder {
        private Daytime mDaytime;
        private DangerLevels mDangerLevels;
        private Set<Exposition> mExposition;

        public Builder() { }

        /**
         * The copy refers to the same Set instance as the source, so changing that set through one
         * object is visible through the other.
         */
        public Builder(Danger object) {
            mDaytime = object.mDaytime;
            mDangerLevels = object.mDangerLevels;
            mExposition = object.mExposition;
        }

        @JsonProperty("daytime")
        public Builder daytime(Daytime daytime) { mDaytime = daytime; return this; }

        @JsonProperty("dangerLevels")
        public Builder dangerLevels(DangerLevels dangerLevels) { mDangerLevels = dangerLevels; return this; }

        /**
         * Accepts null, in which case the getter reports an empty set.
         */
        @JsonProperty("exposition")
        public Builder exposition(Set<Exposition> exposition) { mExposition = exposition; return this; }

        public Danger build() { return new Danger(this); }
    }
}

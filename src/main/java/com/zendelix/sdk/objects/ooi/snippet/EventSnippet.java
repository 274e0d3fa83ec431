/*
 * Immutable event snippet that carries a list of upcoming date strings, an organizer and
 * registration details on top of OoiSnippetBase. Values flow from the EventBaseBuilder setters, or
 * the matching JSON keys, through the protected constructor into final fields. getNextDates()
 * turns a missing list into an empty one. newBuilder() seeds a Builder with all current values so
 * that one field can be changed and a new snippet built.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Organizer;
import com.zendelix.sdk.objects.ooi.RegistrationInfo;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = EventSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class EventSnippet extends OoiSnippetBase {
    private final List<String> mNextDates;
    private final Organizer mOrganizer;
    private final RegistrationInfo mRegistrationInfo;

    protected EventSnippet(EventBaseBuilder<?, ?> builder) {
        super(builder);
        // The date list reference is stored as handed over, so the builder, the snippet and any
        // copy made by newBuilder() share the same list object.
        mNextDates = builder.mNextDates;
        mOrganizer = builder.mOrganizer;
        mRegistrationInfo = builder.mRegistrationInfo;
    }

    /**
     * Returns an empty list instead of null. With NON_EMPTY, an event without dates has no
     * nextDates key, and reading such JSON leaves the builder list null, which the getter again
     * reports as empty.
     */
    @JsonProperty("nextDates")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getNextDates() { return mNextDates != null ? mNextDates : Collections.emptyList(); }

    @JsonProperty("organizer")
    public Organizer getOrganizer() { return mOrganizer; }

    @JsonProperty("registrationInfo")
    public RegistrationInfo getRegistrationInfo() { return mRegistrationInfo; }

    @Override
    public OoiType getType() { return OoiType.EVENT; }

    /**
     * Resolves to the action's EventSnippet handler.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public EventBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    /**
     * Builder for the three event fields. Unset fields stay null.
     */
    public abstract static class EventBaseBuilder<B extends EventBaseBuilder<B, T>, T extends EventSnippet> extends OoiBaseBuilder<B, T> {
        List<String> mNextDates;
        Organizer mOrganizer;
        RegistrationInfo mRegistrationInfo;

        protected EventBaseBuilder() { }

        /**
         * Copies the base fields through super, then the date list reference, the organizer and
         * the registration info.
         */
        protected EventBaseBuilder(EventSnippet object) {
            super(object);
            mNextDates = object.mNextDates;
            mOrganizer = object.mOrganizer;
            mRegistrationInfo = object.mRegistrationInfo;
        }

        /**
         * The dates are strings kept in the order given; nothing here sorts or parses them.
         */
        @JsonProperty("nextDates")
        public B nextDates(List<String> nextDates) { mNextDates = nextDates; return self(); }

        @JsonProperty("organizer")
        public B organizer(Organizer organizer) { mOrganizer = organizer; return self(); }

        @JsonProperty("registrationInfo")
        public B registrationInfo(RegistrationInfo registrationInfo) { mRegistrationInfo = registrationInfo; return self(); }
    }

    /**
     * Concrete builder used for deserialization and copying. self() returns this.
     */
    public static final class Builder extends EventBaseBuilder<Builder, EventSnippet> {
        public Builder() { }

        public Builder(EventSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public EventSnippet build() { return new EventSnippet(this); }
    }
}

/*
 * Adds a group state and a participant list to the shared snippet fields. Values are set on the
 * generic SocialGroupBaseBuilder, whose setters return self() to keep the concrete builder type in
 * chains, and the final Builder's build() fixes them; Jackson uses the same Builder to read JSON.
 * apply dispatches to the action's handle overload for groups, and newBuilder seeds a builder with
 * the current state and list.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = SocialGroupSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SocialGroupSnippet extends OoiSnippetBase {
    private final GroupState mGroupState;
    /**
     * Can be null when no list was set; the getter hides this.
     */
    private final List<SocialGroupParticipant> mParticipants;

    protected SocialGroupSnippet(SocialGroupBaseBuilder<?, ?> builder) {
        super(builder);
        mGroupState = builder.mGroupState;
        mParticipants = builder.mParticipants;
    }

    @JsonProperty("groupState")
    public GroupState getGroupState() { return mGroupState; }

    /**
     * A null list is returned as an immutable empty list. A group with an empty list and one never
     * given a list therefore both read as empty, and both leave "participants" out of the JSON.
     */
    @JsonProperty("participants")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<SocialGroupParticipant> getParticipants() { return mParticipants != null ? mParticipants : Collections.emptyList(); }

    @Override
    public OoiType getType() { return OoiType.SOCIAL_GROUP; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public SocialGroupBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class SocialGroupBaseBuilder<B extends SocialGroupBaseBuilder<B, T>, T extends SocialGroupSnippet> extends OoiBaseBuilder<B, T> {
        GroupState mGroupState;
        List<SocialGroupParticipant> mParticipants;

        protected SocialGroupBaseBuilder() { }

        protected SocialGroupBaseBuilder(SocialGroupSnippet object) {
            super(object);
            mGroupState = object.mGroupState;
            // The list reference is carried over, so the new builder and this snippet share one
            // list object.
            mParticipants = object.mParticipants;
        }

        @JsonProperty("groupState")
        public B groupState(GroupState groupState) { mGroupState = groupState; return self(); }

        @JsonProperty("participants")
        public B participants(List<SocialGroupParticipant> participants) { mParticipants = participants; return self(); }
    }

    public static final class Builder extends SocialGroupBaseBuilder<Builder, SocialGroupSnippet> {
        public Builder() { }

        public Builder(SocialGroupSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public SocialGroupSnippet build() { return new SocialGroupSnippet(this); }
    }
}

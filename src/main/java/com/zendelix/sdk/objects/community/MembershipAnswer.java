/*
 * Wraps the current user's membership from a JSON answer; the getter returns null when the
 * property is absent.
 */
package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ooi.Membership;

/**
 * The membership of the current user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MembershipAnswer
{
    @JsonProperty("membership")
    private Membership mMembership;

    @JsonProperty("membership")
    public Membership getMembership()
    {
        return mMembership;
    }
}

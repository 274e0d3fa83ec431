/*
 * Holds the raw authentication answer as Jackson binds it, with unknown properties ignored.
 * Session.tryCreate turns it into a Session. It treats a missing data block or a missing token as
 * a refused login and throws with code and i18nMsg, choosing AccountNotActivatedException when the
 * code contains "not_activated". The nested Data class carries the user fields and token that the
 * Session copies.
 */
package com.zendelix.sdk.objects.community.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer of the community login, token validation and activation endpoints: a result code,
 * its localised message and, on success, the data of the authenticated user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticateResponse
{
    @JsonProperty("code")
    private String mCode;
    @JsonProperty("i18nMsg")
    private String mI18nMsg;
    /**
     * Null when the login was refused; Session.tryCreate then builds its exception from code and
     * i18nMsg instead.
     */
    @JsonProperty("data")
    private Data mData;

    @JsonProperty("code")
    public String getCode()
    {
        return mCode;
    }

    @JsonProperty("i18nMsg")
    public String getI18nMsg()
    {
        return mI18nMsg;
    }

    @JsonProperty("data")
    public Data getData()
    {
        return mData;
    }

    /**
     * The authenticated user and the token issued for it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data
    {
        @JsonProperty("user")
        private String mUser;
        @JsonProperty("userId")
        private String mUserId;
        @JsonProperty("accountId")
        private String mAccountId;
        @JsonProperty("logonOrgId")
        private String mLogonOrgId;
        @JsonProperty("token")
        private String mToken;
        /**
         * Kept as the received string. Session.isActive parses it as an ISO-8601 offset date-time,
         * and a missing or unparseable value counts as no expiry, so the token stays active.
         */
        @JsonProperty("tokenExpiresAt")
        private String mTokenExpiresAt;
        /**
         * When absent, Session.tryCreate substitutes the current time. An unparseable value makes
         * Session.shouldValidate return true.
         */
        @JsonProperty("lastAuthenticationAt")
        private String mLastAuthenticationAt;

        @JsonProperty("user")
        public String getUser()
        {
            return mUser;
        }

        @JsonProperty("userId")
        public String getUserId()
        {
            return mUserId;
        }

        @JsonProperty("accountId")
        public String getAccountId()
        {
            return mAccountId;
        }

        @JsonProperty("logonOrgId")
        public String getLogonOrgId()
        {
            return mLogonOrgId;
        }

        @JsonProperty("token")
        public String getToken()
        {
            return mToken;
        }

        @JsonProperty("tokenExpiresAt")
        public String getTokenExpiresAt()
        {
            return mTokenExpiresAt;
        }

        @JsonProperty("lastAuthenticationAt")
        public String getLastAuthenticationAt()
        {
            return mLastAuthenticationAt;
        }
    }
}

package com.zendelix.sdk.objects.community.authentication;

import com.zendelix.sdk.api.AccountNotActivatedException;
import com.zendelix.sdk.api.AuthenticateApiException;

import java.time.OffsetDateTime;
import java.util.concurrent.TimeUnit;

/**
 * A logged in community user: who it is and the token that authorises its requests.
 */
public class Session
{
    /** A token authenticated longer ago than this is validated (renewed) against the server. */
    private static final long VALIDATE_AFTER_MILLIS = TimeUnit.DAYS.toMillis(1);

    private final String mUsername;
    private final String mUserId;
    private final String mAccountId;
    private final String mLogonOrgId;
    private final String mLastAuthenticationAt;
    private final String mToken;
    private final String mTokenExpiresAt;

    public Session(String username, String userId, String accountId, String logonOrgId,
                   String lastAuthenticationAt, String token, String tokenExpiresAt)
    {
        mUsername = username;
        mUserId = userId;
        mAccountId = accountId;
        mLogonOrgId = logonOrgId;
        mLastAuthenticationAt = lastAuthenticationAt;
        mToken = token;
        mTokenExpiresAt = tokenExpiresAt;
    }

    /**
     * A session from a login answer. A null answer gives null; an answer without user data is a
     * refused login and throws its code and message.
     */
    public static Session tryCreate(AuthenticateResponse response, String username)
        throws AuthenticateApiException
    {
        if (response == null)
        {
            return null;
        }
        AuthenticateResponse.Data data = response.getData();
        if (data == null || data.getToken() == null)
        {
            String code = response.getCode();
            throw code != null && code.contains("not_activated")
                ? new AccountNotActivatedException(code, response.getI18nMsg())
                : new AuthenticateApiException(code, response.getI18nMsg());
        }
        String lastAuthenticationAt = data.getLastAuthenticationAt() != null
            ? data.getLastAuthenticationAt() : OffsetDateTime.now().toString();
        return new Session(username, data.getUserId(), data.getAccountId(), data.getLogonOrgId(),
                           lastAuthenticationAt, data.getToken(), data.getTokenExpiresAt());
    }

    public String getUsername()
    {
        return mUsername;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public String getAccountId()
    {
        return mAccountId;
    }

    public String getLogonOrgId()
    {
        return mLogonOrgId;
    }

    public String getLastAuthenticationAt()
    {
        return mLastAuthenticationAt;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getTokenExpiresAt()
    {
        return mTokenExpiresAt;
    }

    /** True while there is a token that has not expired; a token without expiry stays active. */
    public boolean isActive()
    {
        if (mToken == null || mToken.isEmpty())
        {
            return false;
        }
        long expiresAt = millis(mTokenExpiresAt);
        return expiresAt == 0 || System.currentTimeMillis() < expiresAt;
    }

    /** True when the last authentication is unknown or older than a day. */
    public boolean shouldValidate()
    {
        long lastAuthenticationAt = millis(mLastAuthenticationAt);
        return lastAuthenticationAt == 0 || System.currentTimeMillis() - lastAuthenticationAt > VALIDATE_AFTER_MILLIS;
    }

    private static long millis(String iso8601)
    {
        try
        {
            return iso8601 == null ? 0 : OffsetDateTime.parse(iso8601).toInstant().toEpochMilli();
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }
}

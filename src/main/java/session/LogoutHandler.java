package session;

import android.content.Context;

import com.zendelix.showcase.OAApplication;

/**
 * The local part of a logout: clears the app's per-user caches at once, without waiting for the
 * server logout.
 */
public class LogoutHandler {

    private final Context context;

    public LogoutHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public void logout() {
        if (context instanceof OAApplication) {
            ((OAApplication) context).clearCacheAsync();
        }
    }
}

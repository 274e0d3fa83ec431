package loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

import snippet.Logger;

/**
 * {@link BroadcastReceiver} that reports received actions as content changes to its loader.
 */
public class ContentChangeReceiver extends BroadcastReceiver {

    /** The Loader to be called to cause a "ContentChanged" event */
    public final OaxLoader<?, ?> loader;

    /**
     * Each entry suppresses exactly one broadcast of that action. remove both tests for the action
     * and consumes it.
     */
    public final Set<String> ignoredActions;

    public ContentChangeReceiver(OaxLoader<?, ?> loader) {
        this.loader = loader;
        this.ignoredActions = new HashSet<>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action never mark the loader's content as changed.
        if (intent.getAction() != null) {
            Logger.verbose(ContentChangeReceiver.class.getName(),
                    "Received contentChange action: " + intent.getAction() + ", data: " + intent.getDataString());

            if (!ignoredActions.remove(intent.getAction())) {
                loader.onContentChanged();
            }
        }
    }

}

/*
 * Translates the four offline-download broadcast actions into one hook call each, passing along
 * the DownloadState carried in the download_state extra. downloadActionFilter lists exactly the
 * actions onReceive dispatches, so registering with it delivers every handled action and nothing
 * else. The base hooks throw NullPointerException, so a receiver registered for these actions has
 * to override all four, as SaveOfflineDialog's anonymous subclass does.
 */
package app.offline2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zendelix.showcase.offline.DownloadState;

public class DownloadProgressReceiver
        extends BroadcastReceiver
{
    public static IntentFilter downloadActionFilter()
    {
        final IntentFilter result = new IntentFilter();
        result.addAction("com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE");
        result.addAction("com.zendelix.offline.DOWNLOAD_SUCCESS");
        result.addAction("com.zendelix.offline.DOWNLOAD_CANCEL");
        result.addAction("com.zendelix.offline.DOWNLOAD_FAIL");
        return result;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        // An intent without an action is ignored; an unknown action also falls through the switch
        // with no effect.
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.zendelix.offline.DOWNLOAD_PROGRESS_UPDATE":
                // If the extra is absent, getParcelableExtra returns null and the hook receives
                // null.
                onDownloadProgress((DownloadState) intent.getParcelableExtra("download_state"));
                break;
            case "com.zendelix.offline.DOWNLOAD_FAIL":
                onDownloadFail((DownloadState) intent.getParcelableExtra("download_state"));
                break;
            case "com.zendelix.offline.DOWNLOAD_SUCCESS":
                onDownloadSuccess((DownloadState) intent.getParcelableExtra("download_state"));
                break;
            case "com.zendelix.offline.DOWNLOAD_CANCEL":
                onDownloadCancel((DownloadState) intent.getParcelableExtra("download_state"));
                break;
        }
    }

    public void onDownloadProgress(final DownloadState state)
    {
        throw new NullPointerException();
    }

    public void onDownloadFail(final DownloadState state)
    {
        throw new NullPointerException();
    }

    public void onDownloadSuccess(final DownloadState state)
    {
        throw new NullPointerException();
    }

    public void onDownloadCancel(final DownloadState state)
    {
        throw new NullPointerException();
    }
}

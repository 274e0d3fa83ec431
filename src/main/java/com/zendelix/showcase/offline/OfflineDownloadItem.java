package com.zendelix.showcase.offline;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.showcase.offline.OfflineDownloadTask.DownloadResult;

/**
 * One file an offline object needs (an image, its audio, a document), saved through the offline
 * maps repository. Asking for the status runs one more attempt until the file is saved, so a
 * caller can retry an item by asking again.
 */
public abstract class OfflineDownloadItem
{
    protected final OAX                   oax;
    protected final OfflineMapsRepository repository;
    protected final String                ooiId;

    private DownloadResult status;
    private int            attempts;

    protected OfflineDownloadItem(OAX oax, OfflineMapsRepository repository, String ooiId)
    {
        this.oax = oax;
        this.repository = repository;
        this.ooiId = ooiId;
    }

    /**
     * Saves the file unless it is already saved, and returns how the latest attempt ended. Blocks
     * while the file loads.
     */
    public synchronized DownloadResult getStatus()
    {
        if (status != DownloadResult.DOWNLOAD_SUCCESS) {
            attempts++;
            status = download() ? DownloadResult.DOWNLOAD_SUCCESS : DownloadResult.DOWNLOAD_FAILED;
        }
        return status;
    }

    /**
     * The number of attempts made so far.
     */
    public synchronized int getAttempts()
    {
        return attempts;
    }

    /**
     * Saves the file and waits for it; true when it was saved.
     */
    protected abstract boolean download();
}

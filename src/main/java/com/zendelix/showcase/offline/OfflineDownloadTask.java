package com.zendelix.showcase.offline;

/**
 * A step of an offline download and how it ended.
 */
public final class OfflineDownloadTask
{
    public enum DownloadResult
    {
        DOWNLOAD_SUCCESS,
        DOWNLOAD_FAILED,
        DOWNLOAD_CANCELLED
    }

    private OfflineDownloadTask()
    {
    }
}

package downloads;

/**
 * Hears about a running download: the downloaded item, the progress of its parts, and is asked
 * before each part whether the download was cancelled.
 */
public interface DownloadListener<T>
{
    void onDownloaded(T item);

    /**
     * @param total     the number of parts
     * @param done      the number of parts finished so far
     * @param bytes     the bytes loaded, or -1 when not counted
     */
    void onProgress(long total, long done, long bytes);

    boolean isCancelled();
}

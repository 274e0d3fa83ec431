/*
 * Carries the state captured for one offline map load so it can be replayed when the result
 * arrives. The constructor only stores its nine arguments. onResult forwards all of them, in
 * constructor order, together with the result to the static OfflineMapTask.handleOfflineMap.
 */
package app.offline2;

import android.content.Context;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.showcase.offline.OfflineMapDownloader.OfflineMapTask;

import app.offline.MapSelector;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Passes a loaded offline map on to OfflineMapTask.handleOfflineMap together with the captured state.
 */
public final class MapDownloadCallback implements ResultListener
{

    public final OfflineMapTask mapDownloadTask;
    /**
     * The caller's instance is handed on unchanged, so any counting done in handleOfflineMap
     * updates that caller's counter.
     */
    public final AtomicInteger pendingCount;
    public final ResultListener listener;
    public final long downloadId;
    public final MapSelector downloadJob;
    public final Context appContext;
    public final OAX oaxClient;
    public final Map.Entry imageEntry;

    public final OfflineMapsRepository repository;

    public MapDownloadCallback(OfflineMapTask mapDownloadTask, AtomicInteger pendingCount, ResultListener listener, long downloadId, MapSelector downloadJob, Context appContext, OAX oaxClient, Map.Entry imageEntry, OfflineMapsRepository repository)
    {
        this.mapDownloadTask = mapDownloadTask;
        this.pendingCount = pendingCount;
        this.listener = listener;
        this.downloadId = downloadId;
        this.downloadJob = downloadJob;
        this.appContext = appContext;
        this.oaxClient = oaxClient;
        this.imageEntry = imageEntry;
        this.repository = repository;
    }

    @Override
    public final void onResult(Object r)
    {
        // The raw result is cast to OfflineMap; a non-null result of another type throws
        // ClassCastException here, while null passes through the cast.
        OfflineMapTask.handleOfflineMap(mapDownloadTask, pendingCount, listener, downloadId, downloadJob, appContext, oaxClient, imageEntry, repository, (OfflineMap) r);
    }
}

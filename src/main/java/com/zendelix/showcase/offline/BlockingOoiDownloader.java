/*
 * Downloads one object of interest for offline use on the calling thread: first the object itself,
 * then, for tours and tracks when navigation is enabled, a navigation blob built from a routing
 * profile and speed, then the media items queued from the object. Every sync() call blocks, so
 * download holds its caller until all requests have finished, while listener callbacks are posted
 * to the main looper. The ooiId recorded by download is what deleteDownloadedOoi removes, so each
 * failure or cancel path after the first fetch deletes the partial download before returning. On
 * success it asks the repository manager to sync offline maps.
 */
package com.zendelix.showcase.offline;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.navigation.NavigationUtils;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.geojson.edit.TourPath;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.extensions.CategoryTreeExtensionsKt;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.offline.OfflineDownloadTask.DownloadResult;

import java.util.Queue;

import kotlin.Pair;

import app.settings.DeveloperSettings;
import app.navigation2.NavigationEnabler;
import app.offline.MapSelection;
import downloads.DownloadListener;
import app.offline2.OfflineDownloadQueue;
import app.extensions.RoutingSourcesKt;
import app.extensions.TourPathExtensionsKt;
import app.snippet.Logger2;

/**
 * Downloads an ooi and its related items in a blocking way.
 */
public class BlockingOoiDownloader {

    public final OAX                           oax;
    public final OfflineMapsRepository         offlineMaps;
    /**
     * Bound to the main looper so callbacks posted by postNotifyDownloaded and postNotifyProgress
     * run on the UI thread whatever thread download runs on.
     */
    public final Handler                       handler;
    /**
     * Receives the downloaded ooi and progress; its isCancelled flag is polled between media items
     * and before the primary item.
     */
    public final DownloadListener<OoiDetailed> downloadListener;
    /**
     * Turned into routing sources for the navigation query.
     */
    public final MapSelection         sources;

    /**
     * Both set during download; ooiId stays set after a failure so deleteDownloadedOoi can still
     * target it.
     */
    public OoiDetailed ooi;
    public String      ooiId;

    private static final String TAG = "BlockingOoiDownloader";

    public BlockingOoiDownloader(final OAX oax, final MapSelection sources, final DownloadListener<OoiDetailed> downloadListener) {
        this.oax = oax;
        this.sources = sources;
        this.offlineMaps = RepositoryManager.instance(oax.getContext())
                                            .getOfflineMaps();
        this.downloadListener = downloadListener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Deletes the current downloaded ooi with all its media items.
     */
    public void deleteDownloadedOoi() {
        // Deletes whatever is stored under the ooiId from the last download call, blocking until
        // the delete completes.
        offlineMaps.relatedOois().delete(ooiId).sync();
    }

    /**
     * Returns the current ooi, set via #download.
     */
    @Nullable
    public OoiDetailed getOoi() {
        return ooi;
    }

    /**
     * Calls the listener on the current thread; download uses the post variants below instead.
     */
    public final void notifyDownloaded() {
        downloadListener.onDownloaded(ooi);
    }

    public final void notifyProgress(final long total, final long remaining, final long bytes) {
        downloadListener.onProgress(total, remaining, bytes);
    }

    /**
     * Begins the download of the object specified by {@code ooiId}. Returns the {@link DownloadResult} after all
     * requests, successful or not, have been processed.
     *
     * @param ooiId    the ooi id to download
     * @param withMedia if {@code true}, all {@link OfflineDownloadItem}s related to the OOI will be downloaded as well
     * @return the {@link DownloadResult} at the end of the process
     */
    public DownloadResult download(@NonNull final String ooiId,
                                   final boolean withMedia) {
        // Recorded before the fetch so cleanup on any later failure targets this id.
        this.ooiId = ooiId;

        // Blocking fetch; a null result counts as failure, and the id is still deleted to drop
        // partial data.
        ooi = offlineMaps.relatedOois()
                         .download(this.ooiId)
                         .sync();

        if (ooi == null) {
            deleteDownloadedOoi();
            return DownloadResult.DOWNLOAD_FAILED;
        }

        // The navigation blob is fetched only for tours and tracks with navigation enabled; other
        // objects go straight to media.
        final boolean isNavigationAvailable =
                (ooi.getType() == OoiType.TOUR || ooi.getType() == OoiType.TRACK) && NavigationEnabler.isNavigationEnabled(oax.getContext());

        if (isNavigationAvailable) {
            final CategoryTree categoryTree = oax.routing()
                                                 .loadTree(ooi.getType())
                                                 .sync();

            if (categoryTree == null) {
                deleteDownloadedOoi();
                return DownloadResult.DOWNLOAD_FAILED;
            }

            Double routingSpeed = null;
            String routingProfile = null;

            // The object's own category supplies the default speed and routing profile when it is
            // found in the tree.
            CategoryTree currCategory = CategoryTreeExtensionsKt.findCategory(categoryTree, ooi.getCategory()
                                                                                               .getId());
            if (currCategory != null) {
                routingSpeed = currCategory.getRouting()
                                           .getSpeed()
                                           .getDefault();
                routingProfile = currCategory.getRouting()
                                             .getRoutingProfile();
            }

            // Inside this branch the object is a tour or a track, so a path is read from whichever
            // it is; its activity and speed replace both values.
            if (routingSpeed == null || routingProfile == null) {
                // Fallback to calculate from tour path
                TourPath tourPath = null;
                if (ooi.getType() == OoiType.TRACK) {
                    tourPath = ((Track) ooi).getPath();
                } else if (ooi.getType() == OoiType.TOUR) {
                    tourPath = ((Tour) ooi).getPath();
                }

                if (tourPath != null) {
                    Pair<String, Double> activityAndSpeed = TourPathExtensionsKt.getActivityAndSpeed(tourPath);
                    routingProfile = activityAndSpeed.getFirst();
                    routingSpeed = activityAndSpeed.getSecond();
                }
            }

            // The navigation query needs both values, so missing either after the fallback aborts
            // the whole download.
            if (routingSpeed == null || routingProfile == null) {
                Logger2.error(TAG, "Failed to get routingSpeed and routingProfile from category or tourPath.");
                deleteDownloadedOoi();
                return DownloadResult.DOWNLOAD_FAILED;
            }

            DeveloperSettings settings = OAApplication.getAppServices(oax.getContext());
            boolean disableManualSegments = false;
            // Without developer settings, manual segments stay enabled.
            if (settings != null) {
                disableManualSegments = settings.isManualSegmentNavigationDisabled();
            }

            final NavigationQuery.Builder builder = NavigationQuery.builder()
                                                                   .sources(RoutingSourcesKt.routingSources(sources))
                                                                   .profile(routingProfile)
                                                                   .speed(routingSpeed)
                                                                   .enableManualSegments(!disableManualSegments)
                                                                   .fallbackLanguageCode(NavigationUtils.fallbackLanguage(oax.getContext()));

            FilterQuery.QuantityFormat quantityFormat = NavigationUtils.navigationQuantityFormat(oax.getContext());
            // Left unset when no format is available, keeping the builder's own default.
            if (quantityFormat != null) {
                builder.quantityFormat(quantityFormat);
            }

            final NavigationQuery query = builder.build();
            final Boolean downloadSuccess = offlineMaps.relatedOois()
                                                       .downloadNavigationBlob(ooi.getId(), query)
                                                       .sync();

            // Compared with Boolean.TRUE so that a null result fails just like false.
            if (downloadSuccess != Boolean.TRUE) {
                deleteDownloadedOoi(); // the navigation download failed, clean up
                return DownloadResult.DOWNLOAD_FAILED;
            }
        }

        // Posted before media so the listener receives the object once the object and navigation
        // data are stored.
        postNotifyDownloaded();

        // Applying the object to the queue gathers its media as OfflineDownloadItems, returned by
        // getDownloads and getPrimaryDownload.
        final OfflineDownloadQueue queue = new OfflineDownloadQueue(oax, offlineMaps);
        ooi.apply(queue);

        final Queue<OfflineDownloadItem> downloads = queue.getDownloads();
        if (!downloads.isEmpty()) {
            if (withMedia) {
                // Fixed before the loop so progress is measured against the original item count.
                final int total = downloads.size();
                while (!downloads.isEmpty()) {
                    if (downloadListener.isCancelled()) {
                        deleteDownloadedOoi();
                        return DownloadResult.DOWNLOAD_CANCELLED;
                    }

                    final OfflineDownloadItem downloadItem = downloads.poll();
                    // An unsuccessful item goes back to the tail while getAttempts() reports at
                    // most 1; once it reports more and the item is still unsuccessful, the whole
                    // download fails and is deleted.
                    if (downloadItem != null && downloadItem.getStatus() != DownloadResult.DOWNLOAD_SUCCESS) {
                        // add again to queue for another attempt
                        if (downloadItem.getAttempts() <= 1) {
                            downloads.add(downloadItem);
                            continue;
                        } else {
                            deleteDownloadedOoi();
                            return DownloadResult.DOWNLOAD_FAILED;
                        }
                    }

                    // Reports items taken so far: with total 5 and 3 still queued the second
                    // argument is 2; -1 means no byte count.
                    postNotifyProgress(total, total - downloads.size(), -1);
                }
            } else {
                // download only primary image
                if (queue.getPrimaryDownload() != null) {
                    if (downloadListener.isCancelled()) {
                        deleteDownloadedOoi();
                        return DownloadResult.DOWNLOAD_CANCELLED;
                    }

                    // Without media only the primary item is checked, and progress is reported as
                    // 1 of 1.
                    final OfflineDownloadItem downloadItem = queue.getPrimaryDownload();
                    if (downloadItem != null && downloadItem.getStatus() != DownloadResult.DOWNLOAD_SUCCESS) {
                        // add again to queue for another attempt
                        if (downloadItem.getAttempts() <= 1) {
                            downloads.add(downloadItem);
                        } else {
                            deleteDownloadedOoi();
                            return DownloadResult.DOWNLOAD_FAILED;
                        }
                    }

                    postNotifyProgress(1, 1, -1);
                }
            }
        }

        // Runs only after every step above succeeded.
        RepositoryManager.instance(oax.getContext())
                         .requestSync(Repository.Type.OFFLINE_MAPS);

        return DownloadResult.DOWNLOAD_SUCCESS;
    }

    public final void postNotifyDownloaded() {
        handler.post(this::notifyDownloaded);
    }

    /**
     * Arguments are captured by the lambda, so each post carries the values of its own call.
     */
    public final void postNotifyProgress(final long total, final long remaining, final long bytes) {
        handler.post(() -> notifyProgress(total, remaining, bytes));
    }

}

/*
 * Keeps the user's offline map entries in the local sync store, mirrors them to the community
 * backend, and downloads the related OOI content each map needs offline. newItem builds a map from
 * a Bundle, createBlocking or updateBlocking stores it, and the sync-engine callbacks push, fetch
 * and delete maps on the server. Those callbacks map related-OOI local ids to backend ids and turn
 * backend results into SyncError values. Deleting a map also deletes its related offline OOI,
 * found through an id collection that links both the local and the backend related ids to map ids.
 * Map hits are queued at most once per sync cycle and sent in handleQueue, and syncDidFinish loads
 * skyline data for every stored map's bounding boxes.
 */
package com.zendelix.sdk.api.sync;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.InvalidParameterException;
import com.zendelix.sdk.api.NoResultException;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.navigation.NavigationQuery;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.queue.FifoQueueObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.offlinemap.OfflineMapConfig;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.MapConfiguration;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;
import com.zendelix.sdk.utils.extensions.StringExtensionsKt;
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.Request;

import app.extensions.RepositorySyncExtensions;

import skyline.SkylineOfflineLoading;

/**
 * Works on OfflineMap JSON through the base Repository's sync engine, and uses RepositoryManager
 * to translate related-OOI ids between local and backend form before storing or uploading.
 */
@SuppressLint("LogNotTimber")
public class OfflineMapsRepository extends Repository<OfflineMap>
{
    /**
     * Bundle key for the map id. When newItem finds no value it generates a fresh one with
     * SyncEngine.generateId, and the same value is also written as localId.
     */
    public static final String ARG_ID = "id";

    /**
     * Bundle key for the title, which newItem copies into the new map without any check.
     */
    public static final String ARG_TITLE = "title";

    /**
     * Bundle key for a serialized BaseMap.MapType. Besides going into the config, it picks
     * newItem's default minimum zoom.
     */
    public static final String ARG_MAP_TYPE = "map_type";

    /**
     * Bundle key for the map name that goes into the OfflineMapConfig.
     */
    public static final String ARG_MAP_NAME = "map_name";

    /**
     * Bundle key for a String array of sources. When it is absent, newItem gives the config an
     * empty list instead of null.
     */
    public static final String ARG_SOURCES = "sources";

    /**
     * @see BaseMapStyle.Name
     */
    public static final String ARG_STYLE_NAME = "style_name";

    /**
     * Bundle key for a String array of overlay names. Entries that BaseMapOverlay.Name.from cannot
     * resolve are dropped silently.
     */
    public static final String ARG_OVERLAY_NAMES = "overlay_names";

    /**
     * Bundle key for the minimum zoom. newItem falls back to 10 for raster maps and to 8 for every
     * other or missing type.
     */
    public static final String ARG_MIN_ZOOM = "min_zoom";

    /**
     * Bundle key for the maximum zoom, which defaults to 17 when missing.
     */
    public static final String ARG_MAX_ZOOM = "max_zoom";

    /**
     * Bundle key for a parcelable list of BoundingBoxWrapper. Null wrappers and wrappers holding
     * null boxes are skipped.
     */
    public static final String ARG_BOUNDING_BOXES = "bounding_boxes";

    /**
     * Bundle key read through BundleUtils.getRelatedOoi to attach the OOI this map belongs to.
     */
    public static final String ARG_RELATED_OBJECT = "related_object";

    /**
     * Bundle key for an optional flag. newItem keeps the value null rather than false when the key
     * is absent, so the map can carry true, false or unset.
     */
    public static final String IS_FULLSIZE_DOWNLOAD = "is_fullsize_download";

    /**
     * Queue name shared by both sides: addHitForMap enqueues hit nodes under it, and handleQueue
     * only processes nodes whose queue name matches it.
     */
    private static final String QUEUE_KEY_MAP_ROYALTIES_HITS = "sync_queue_map_royalties_hits";

    /**
     * Ids of maps whose hit has been queued since the last syncDidStart. syncDidStart clears it
     * without holding the instance lock, so the set itself is wrapped as synchronized.
     */
    private final Set<String> mCachedHitForMapIds;

    public OfflineMapsRepository(OAX oa, Logger syncLogger)
    {
        // Registers this repository under Type.OFFLINE_MAPS, so the base class and the sync engine
        // route offline map objects here.
        super(oa, Type.OFFLINE_MAPS, syncLogger);
        // Starts empty, so the first addHitForMap call for each map id after construction queues a
        // hit.
        mCachedHitForMapIds = Collections.synchronizedSet(new HashSet<>());
    }

    //
    // Private
    //

    private List<OfflineMap> from(List<SyncDatabaseObject> databaseObjects)
    {
        // Converts each stored JSON row with the shared validating mapper and keeps the order the
        // store returned.
        List<OfflineMap> list = new ArrayList<>();
        for (SyncDatabaseObject databaseObject : databaseObjects) {
            OfflineMap offlineMap = ObjectMappers.getSharedValidatingMapper().convertValue(databaseObject.getJson(), OfflineMap.class);
            list.add(offlineMap);
        }
        // Drops entries that converted to null, so the result may be shorter than the input but
        // never holds a null map.
        CollectionUtils.removeNulls(list);
        return list;
    }

    /**
     * @api.hide
     */
    public class RelatedOois
    {
        /**
         * @api.hide
         */
        private BaseRequest<String> ensureBackendId(final String id)
        {
            // An id that is not local is taken as a backend id and returned unchanged. A null id
            // on this path gives a failed request with InvalidParameterException instead.
            if (!SyncUtils.isLocalId(id)) {
                return id != null
                       ? new ResultRequest<>(id)
                       : new ResultRequest<>(new InvalidParameterException("OfflineMapsRepository.RelatedOois.ensureBackendIds: id must not be null"));
            }

            // Local ids are resolved inside a background block. The existing local-to-backend
            // mapping is tried first; only if it does not give exactly one id is a sync of the
            // owning repository type forced and the mapping tried again.
            return getOA().util().block(() -> {
                List<String> foundIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
                // Zero matches and several matches both count as unresolved. For example, an OOI
                // created locally and not yet uploaded falls through to requestSyncAndMapId.
                return (foundIds != null && foundIds.size() == 1) ? foundIds.get(0) : requestSyncAndMapId(id);
            });
        }

        /**
         * Maps an id to the backendId.
         *
         * @param id the id
         */
        private String requestSyncAndMapId(final String id)
        {
            // Filled from the sync callback. A list is used because the anonymous callback cannot
            // assign a local variable of this method.
            final List<String> result = new ArrayList<>();
            // The repository type is derived from the id itself. An id whose type cannot be
            // determined skips the sync entirely, and the method returns null.
            Repository.Type repositoryType = Repository.Type.fromId(id);
            if (repositoryType != null) {
                final CountDownLatch latch = new CountDownLatch(1);
                // requestSync runs asynchronously. Its callback ignores the SyncError it receives
                // and simply retries the local-to-backend mapping once the sync reports back.
                RepositorySyncExtensions.requestSync(
                    RepositoryManager.instance(getOA().getContext()),
                    repositoryType,
                    new Function1<SyncError, Unit>() {
                        @Override
                        public Unit invoke(SyncError error)
                        {
                            List<String> foundIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
                            if (foundIds != null) {
                                result.addAll(foundIds);
                            }
                            // Counted down only after the mapping attempt, so the waiting thread
                            // sees the filled list when it wakes.
                            latch.countDown();
                            return null;
                        }
                    });
                try {
                    // Waits for at most 30 seconds. On a timeout the list is still empty and the
                    // method returns null, so the caller is never held longer than that.
                    latch.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag that await cleared, so code further up can still
                    // see the interruption.
                    Thread.currentThread().interrupt();
                }
            }
            // Exactly one mapped id counts as success. An empty list or several matches both give
            // null.
            return (result.size() == 1) ? result.get(0) : null;
        }

        /**
         * Download an OOI for offline usage
         *
         * @param sourceOoiId The source id of the OOI
         */
        public BaseRequest<OoiDetailed> download(final String sourceOoiId)
        {
            // The source id is resolved to a backend id first, because the contents API below
            // loads by the mapped id.
            return new ChainedRequest<String, OoiDetailed>(ensureBackendId(sourceOoiId))
            {
                @Override
                public BaseRequest<OoiDetailed> with(String mappedId)
                {
                    // The offline repository holds the downloaded OOI copies; this repository only
                    // coordinates the steps.
                    OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();

                    // Delete the existing offline ooi first

                    BaseRequest<List<String>> delete = offlineRepository.deleteByIds(CollectionUtils.wrap(sourceOoiId));

                    // The load is chained after the delete of the existing offline copy, and the
                    // list of deleted ids passed in is ignored.
                    ChainedOptionalRequest<List<String>, OoiDetailed> load = new ChainedOptionalRequest<List<String>, OoiDetailed>(delete)
                    {
                        @Override
                        public BaseRequest<OoiDetailed> with(List<String> ids)
                        {
                            // Loads by the mapped backend id, while the preceding delete used the
                            // caller's original id.
                            return getOA().contents().loadOoi(mappedId);
                        }
                    };

                    // The last link stores the loaded OOI as an offline copy and yields whatever
                    // request the offline repository returns.
                    return new ChainedRequest<OoiDetailed, OoiDetailed>(load)
                    {
                        @Override
                        public BaseRequest<OoiDetailed> with(OoiDetailed ooiDetailed)
                        {
                            BaseRequest<OoiDetailed> offlineOoi = offlineRepository.create(ooiDetailed);
                            // A null request from create becomes a failed NoResultException
                            // request, so the chain always ends in a BaseRequest.
                            return offlineOoi == null
                                   ? new ResultRequest<>(new NoResultException("OfflineRepository.create() returned null"))
                                   : offlineOoi;
                        }
                    };
                }
            };
        }

        /**
         * Download the audio file of the given image.
         *
         * @param sourceOoiId       The source id of the OOI
         * @param sourceVideoImage  The source video image
         */
        public BaseRequest<Image> downloadAudio(final String sourceOoiId, final Image sourceVideoImage)
        {
            // Looked up once and captured by the second chain step below.
            final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();
            // getAudioInfo() is dereferenced directly, so the image must carry audio info. Only
            // the audio file field may be null, and it is checked next.
            String audioFile = sourceVideoImage.getAudioInfo().getAudioFile();

            if (audioFile == null) {
                // A missing audio URL fails the request at once, before any network call is made.
                return RequestFactory.createResultRequest(new IllegalArgumentException("image.audioInfo.audioFile must not be null"));
            }

            // Step one opens a stream for the audio URL, passed through ensureHttpUrl, as an
            // OkHttp request.
            ChainedRequest<InputStream, File> getAudioFile = new ChainedRequest<InputStream, File>(
                getOA().util().inputStream(new Request.Builder().url(StringExtensionsKt.ensureHttpUrl(audioFile)).build()))
            {
                @Override
                public BaseRequest<File> with(final InputStream inputStream)
                {
                    // Writing the stream is blocking IO, so it runs inside util().block rather
                    // than directly in the chain callback.
                    return getOA().util().block(() -> {
                        // Uses a fixed location in the app cache: every audio download is written
                        // to cache/audio/audioFile.
                        File audioDirectory = new File(getOA().getContext().getCacheDir() + File.separator + "audio");
                        final File destination = new File(audioDirectory, "audioFile");
                        try {
                            StreamUtils.writeStreamToFile(inputStream, destination);
                            return destination;
                        } catch (IOException e) {
                            // A write failure makes the block yield null instead of a file, and
                            // that null is what the next step receives.
                            e.printStackTrace();
                        }
                        return null;
                    });
                }
            };

            return new ChainedRequest<File, Image>(getAudioFile)
            {
                @Override
                public BaseRequest<Image> with(final File file)
                {
                    final Uri audio = Uri.fromFile(file);
                    // newImage creates an image pointing at the local file for the given OOI. The
                    // builder then copies id, point, title, relations, meta, video info, audio
                    // info and texts from the source, so the offline copy keeps the source's
                    // identity.
                    Image offlineImage = offlineRepository.newImage(audio.toString(), sourceOoiId)
                        .newBuilder()
                        .id(sourceVideoImage.getId())
                        .point(sourceVideoImage.getPoint())
                        .title(sourceVideoImage.getTitle())
                        .relations(sourceVideoImage.getRelations())
                        .meta(sourceVideoImage.getMeta())
                        .videoInfo(sourceVideoImage.getVideoInfo())
                        .audioInfo(sourceVideoImage.getAudioInfo())
                        .texts(sourceVideoImage.getTexts())
                        .build();

                    BaseRequest<Image> request = offlineRepository.createImage(offlineImage);
                    // Same null guard as in download: a null create request becomes a failed
                    // NoResultException request.
                    return request == null
                           ? new ResultRequest<>(new NoResultException("OfflineRepository.createImage() returned null"))
                           : request;
                }
            };
        }

        /**
         * Download a document from the given OOI
         *
         * @param sourceOoiId  The source id of the OOI
         * @param document     The source document
         */
        public BaseRequest<Document> downloadDocument(final String sourceOoiId, final Document document)
        {
            // Looked up once and captured by the second chain step.
            final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();
            // The document's own URL is the download source, and it is also written back into the
            // offline copy below.
            final String documentPath = document.getUrl();

            if (documentPath == null) {
                // A document without a URL fails immediately with IllegalArgumentException.
                return RequestFactory.createResultRequest(new IllegalArgumentException("document.url must not be null"));
            }

            ChainedRequest<InputStream, File> getDocument = new ChainedRequest<InputStream, File>(
                getOA().util().inputStream(new Request.Builder().url(StringExtensionsKt.ensureHttpUrl(documentPath)).build()))
            {
                @Override
                public BaseRequest<File> with(final InputStream inputStream)
                {
                    return getOA().util().block(() -> {
                        // Every document is written to cache/documents/Document.pdf, whatever its
                        // content type.
                        File documentDirectory = new File(getOA().getContext().getCacheDir() + File.separator + "documents");
                        File destination = new File(documentDirectory, "Document.pdf");
                        try {
                            StreamUtils.writeStreamToFile(inputStream, destination);
                            return destination;
                        } catch (IOException e) {
                            // A failed write passes null to the next step instead of a file.
                            e.printStackTrace();
                        }
                        return null;
                    });
                }
            };

            return new ChainedRequest<File, Document>(getDocument)
            {
                @Override
                public BaseRequest<Document> with(final File documentFile)
                {
                    Document offlineDocument = offlineRepository.newDocument(Uri.fromFile(documentFile).toString(), sourceOoiId)
                        .newBuilder()
                        .id(document.getId())
                        .point(document.getPoint())
                        .title(document.getTitle())
                        .url(document.getUrl())
                        .meta(document.getMeta())
                        .texts(document.getTexts())
                        .build();

                    BaseRequest<Document> request = offlineRepository.createDocument(offlineDocument);
                    // Same null guard: a null createDocument request becomes a failed
                    // NoResultException request.
                    return request == null
                           ? new ResultRequest<>(new NoResultException("OfflineRepository.createDocument() returned null"))
                           : request;
                }
            };
        }

        /**
         * Download an image to a local file for the given OOI.
         *
         * @param sourceOoiId  The source id of the OOI
         * @param sourceImage  The source image
         */
        public BaseRequest<Image> downloadImage(final String sourceOoiId, final Image sourceImage)
        {
            // Captured by the chain step below.
            final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();
            // The Glide download runs inside util().block because FutureTarget.get blocks until
            // the file is available.
            BaseRequest<File> getImageFile = getOA().util().block(() -> {
                // Requests the largest variant via OAImage max(), at original size and without
                // transformation. The low priority lets other Glide loads be served first.
                FutureTarget<File> target = OAGlide.with(getOA().getContext())
                    .download(OAImage.builder(sourceImage).max().build())
                    .priority(Priority.LOW)
                    .dontTransform()
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .submit();
                try {
                    // Blocks until Glide has downloaded the file and returns the file it stored.
                    return target.get();
                } catch (InterruptedException | ExecutionException e) {
                    // An interruption or a load failure yields null for the next step.
                    e.printStackTrace();
                }
                return null;
            });

            // Builds the same kind of copy as downloadAudio, but audioInfo is not copied.
            return new ChainedRequest<File, Image>(getImageFile)
            {
                @Override
                public BaseRequest<Image> with(final File file)
                {
                    final Uri image = Uri.fromFile(file);
                    Image offlineImage = offlineRepository.newImage(image.toString(), sourceOoiId)
                        .newBuilder()
                        .id(sourceImage.getId())
                        .point(sourceImage.getPoint())
                        .title(sourceImage.getTitle())
                        .relations(sourceImage.getRelations())
                        .meta(sourceImage.getMeta())
                        .videoInfo(sourceImage.getVideoInfo())
                        .texts(sourceImage.getTexts())
                        .build();

                    BaseRequest<Image> request = offlineRepository.createImage(offlineImage);
                    // Same null guard: a null createImage request becomes a failed
                    // NoResultException request.
                    return request == null
                           ? new ResultRequest<>(new NoResultException("OfflineRepository.createImage() returned null"))
                           : request;
                }
            };
        }

        /**
         * Download a navigation to a blob for the given {@link NavigationQuery}.
         *
         * @param sourceOoiId   The source id of the OOI
         * @param query         The navigation query
         */
        public BaseRequest<Boolean> downloadNavigationBlob(final String sourceOoiId, final NavigationQuery query)
        {
            // The navigation service needs the backend id, so a local OOI id is resolved first.
            ChainedRequest<String, GeoJsonFeatureCollection> getNavigation = new ChainedRequest<String, GeoJsonFeatureCollection>(ensureBackendId(sourceOoiId))
            {
                @Override
                public BaseRequest<GeoJsonFeatureCollection> with(String sourceId)
                {
                    // Loads the route as GeoJSON for the resolved id and query, with caching
                    // options that use the UPDATE policy.
                    return getOA().navigation().loadNavigationGeoJson(
                        sourceId,
                        query,
                        CachingOptions.builder().maxStale(-1).policy(CachingOptions.Policy.UPDATE).build());
                }
            };

            // One shared validating mapper serializes the GeoJSON and builds the request node, so
            // both use the same settings.
            final ObjectMapper objectMapper = ObjectMappers.getSharedValidatingMapper();

            ChainedRequest<GeoJsonFeatureCollection, InputStream> transformToStream = new ChainedRequest<GeoJsonFeatureCollection, InputStream>(getNavigation)
            {
                @Override
                public BaseRequest<InputStream> with(GeoJsonFeatureCollection input)
                {
                    // Serialization runs inside a block. A JsonProcessingException gives a null
                    // stream rather than a failed request.
                    return getOA().util().block(() -> {
                        InputStream stream;
                        try {
                            byte[] inputAsBytes = objectMapper.writeValueAsBytes(input);
                            stream = new ByteArrayInputStream(inputAsBytes);
                        } catch (JsonProcessingException e) {
                            stream = null;
                        }
                        return stream;
                    });
                }
            };

            return new ChainedRequest<InputStream, Boolean>(transformToStream)
            {
                @Override
                public BaseRequest<Boolean> with(final InputStream inputStream)
                {
                    // The node records the query's sources, profile and speed, and it is saved
                    // together with the route blob.
                    ObjectNode requestNode = objectMapper.createObjectNode();

                    requestNode.putPOJO("sources", query.getSources());
                    requestNode.put("profile", query.getProfile());
                    requestNode.put("speed", query.getSpeed());

                    final OfflineRepository offlineRepository = RepositoryManager.instance(getOA().getContext()).getOffline();
                    // The blob is stored under the caller's original OOI id with the kind
                    // "navigation", not under the resolved backend id.
                    return offlineRepository.createBlob(sourceOoiId, "navigation", requestNode, inputStream);
                }
            };
        }

        /**
         * Delete related OOIs.
         * <p>
         * Does NOT delete the {@link OfflineMap} around them.
         *
         * @param ids the related ooi ids to delete
         */
        public BaseRequest<List<String>> delete(String ids)
        {
            // The single id string is wrapped into a one-element list for the offline repository.
            return RepositoryManager.instance(getOA().getContext()).getOffline()
                .deleteByIds(CollectionUtils.wrap(ids));
        }
    }

    //
    // Package
    //

    /**
     * @api.hide
     */
    public RelatedOois relatedOois()
    {
        // Returns a new inner instance on each call. It has no fields of its own and works through
        // the outer repository's getOA().
        return new RelatedOois();
    }

    /**
     * @api.hide
     */
    public synchronized void addHitForMap(final String mapId)
    {
        // Minimize memory usage
        if (mCachedHitForMapIds.contains(mapId)) {
            // This map id is already queued in the current sync cycle. syncDidStart empties the
            // cache, so each map id causes at most one queued hit per cycle.
            return;
        }
        // The id is marked before the queue write, so it is not queued again until the next
        // syncDidStart even if the write below fails.
        mCachedHitForMapIds.add(mapId);

        // The queue write runs in a background block, fired asynchronously with no listener, so
        // the caller never learns whether it succeeded.
        getOA().util().block(
            () -> {
                // Each queued node carries only the map id under "id", which is the field
                // handleQueue reads back.
                ObjectNode request = ObjectMappers.getSharedMapper().createObjectNode().put("id", mapId);
                // Stored with Tag.AFTER under the royalties queue key, as a single-element batch.
                getSyncEngine().addObjectsToQueue(CollectionUtils.wrap(new FifoQueueObject(QUEUE_KEY_MAP_ROYALTIES_HITS, SyncEngineQueueStore.Tag.AFTER, request)));
            })
            .async((ResultListener) null);
    }

    //
    // Repository
    //

    /**
     * @api.hide
     */
    @Override
    public boolean syncShouldStart(SyncTrigger trigger)
    {
        // Offline maps take part in every sync, whatever the trigger.
        return true;
    }

    /**
     * @api.hide
     */
    @Override
    public Class<OfflineMap> getObjectClass()
    {
        return OfflineMap.class;
    }

    /**
     * @api.hide
     */
    @Override
    public boolean supportsImages()
    {
        // Reports no image support for offline maps to the base repository.
        return false;
    }

    /**
     * @api.hide
     */
    @Override
    public OfflineMap newItem(Bundle args)
    {
        // Null args are refused up front, because every setting of the map comes from the Bundle.
        if (args == null) {
            throw new IllegalArgumentException("OfflineMap cannot be created with null arguments");
        }

        String id = args.getString(ARG_ID, null);
        String title = args.getString(ARG_TITLE);
        // getSerializable gives null when the key is missing. A null type then takes the
        // non-raster minimum zoom default below.
        BaseMap.MapType mapType = (BaseMap.MapType) args.getSerializable(ARG_MAP_TYPE);
        String mapName = args.getString(ARG_MAP_NAME);
        String[] sources = args.getStringArray(ARG_SOURCES);
        BaseMapStyle.Name style = (BaseMapStyle.Name) args.getSerializable(ARG_STYLE_NAME);
        String[] modifiers = args.getStringArray(ARG_OVERLAY_NAMES);

        // Example: a RASTER map without min_zoom gets 10, and a vector or untyped map gets 8. An
        // explicit min_zoom in the Bundle always wins.
        int minZoom = args.getInt(ARG_MIN_ZOOM, mapType == BaseMap.MapType.RASTER ? 10 : 8);
        int maxZoom = args.getInt(ARG_MAX_ZOOM, 17);

        // LinkedHashSet keeps the order the overlays were given and collapses repeats, so the
        // names x, y, x become the set x, y.
        Set<BaseMapOverlay.Name> overlays = new LinkedHashSet<>();

        if (modifiers != null) {
            for (String m : modifiers) {
                BaseMapOverlay.Name name = BaseMapOverlay.Name.from(m);
                if (name != null) {
                    overlays.add(name);
                }
            }
        }

        // Combines type, name, sources, style and overlays into one config, which isValid then
        // checks before anything else is built.
        OfflineMapConfig config =
            OfflineMapConfig.builder()
                .type(mapType)
                .name(mapName)
                .sources(sources != null ? Arrays.asList(sources) : new ArrayList<>())
                .style(style)
                .overlayNames(overlays)
                .build();

        // An invalid config stops creation with IllegalArgumentException instead of returning a
        // half-built map.
        if (!config.isValid()) {
            throw new IllegalArgumentException("OfflineMapConfig is not valid");
        }

        // May be null when the key is missing, which leaves the map with an empty box list.
        List<BoundingBoxWrapper> bbWrapper = args.getParcelableArrayList(ARG_BOUNDING_BOXES);

        List<BoundingBox> boxes = new ArrayList<>();

        if (bbWrapper != null) {
            for (BoundingBoxWrapper wrapper : bbWrapper) {
                if (wrapper != null) {
                    boxes.add(wrapper.value());
                }
            }
            // Wrappers whose value() is null are removed here, so the map never stores null boxes.
            CollectionUtils.removeNulls(boxes);
        }

        RelatedOoi relatedOoi = BundleUtils.getRelatedOoi(args, ARG_RELATED_OBJECT);

        // Assign new id if null
        if (id == null) {
            // A fresh id of this repository's type, used below as both id and localId.
            id = SyncEngine.generateId(getType());
        }

        // Reads the flag only when the key exists, since getBoolean would otherwise turn a missing
        // key into false.
        Boolean isFullsizeDownload = args.containsKey(IS_FULLSIZE_DOWNLOAD) ? args.getBoolean(IS_FULLSIZE_DOWNLOAD) : null;

        // Starts with an empty Meta. Timestamps are filled only when createBlocking stores the
        // map.
        return OfflineMap.builder()
            .id(id)
            .set("localId", id)
            .title(title)
            .mapConfig(config)
            .boundingBoxes(boxes)
            .relatedObject(relatedOoi)
            .minZoom(minZoom)
            .maxZoom(maxZoom)
            .isFullsizeDownload(isFullsizeDownload)
            .meta(Meta.builder().build())
            .build();
    }

    /**
     * @api.hide
     */
    @Override
    public SyncData<ResultObject> createObjectOnServer(ObjectNode offlineMapObjectNode, String createdAt)
    {
        // Deserialize JSON first
        OfflineMap offlineMap = getDbJson().fromJson(offlineMapObjectNode, OfflineMap.class);

        // An unsyncable map is reported with CONTINUE_WITH_OBJECT_ERROR and no result, and no
        // network call is made.
        if (!SyncUtils.isSyncable(offlineMap)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): offlineMap is not valid: " + offlineMapObjectNode.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Stays null when the map has no related object or that object has no id, and is then
        // written as the uploaded map's related object.
        RelatedOoi relatedOoi = null;

        if (offlineMap.getRelatedObject() != null && offlineMap.getRelatedObject().getId() != null) {
            // Map the related ooi to its backend id, it has to be synced already
            List<String> backendIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(
                CollectionUtils.wrap(offlineMap.getRelatedObject().getId()));

            // The related OOI must map to exactly one backend id. Otherwise nothing is uploaded
            // and CONTINUE_WITH_OBJECT_ERROR is returned.
            if (backendIds == null || backendIds.size() != 1) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): related ooi is not synced yet - skipping offline maps upload");
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }

            // Build relatedOoi, with known backendId
            relatedOoi = offlineMap.getRelatedObject()
                .newBuilder()
                .id(backendIds.get(0))
                .set("localId", null)
                .build();

            // A related type of OTHER is replaced by the type from a freshly loaded snippet. This
            // load is synchronous and runs on the sync thread.
            if (relatedOoi.getType() == OoiType.OTHER) {
                // Related ooi of type OTHER: load its snippet and copy the type from it.
                OoiSnippet ooiSnippet = getOA().contents().loadOoiSnippet(relatedOoi.getId()).sync();

                // Without a snippet the map is not uploaded at all, and the object error is
                // reported.
                if (ooiSnippet == null) {
                    getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier +
                        ": createObjectOnServer(): related ooi has type other - failed to load th snippet to fix the type");
                    return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
                }

                // Use snippet typing here:
                relatedOoi = relatedOoi.newBuilder()
                    .type(ooiSnippet.getType())
                    .build();
            }
        }

        // Store the local id in the meta's external info
        Meta meta = (offlineMap.getMeta() != null ? offlineMap.getMeta().newBuilder() : Meta.builder())
            .externalInfo(IdObject.builder()
                .id(SyncUtils.getLocalId(offlineMap))
                .build())
            .build();

        // Build new OfflineMap, with mapped local ids
        OfflineMap offlineMapWithMappedIds = offlineMap
            .newBuilder()
            .set("localId", null)
            .relatedObject(relatedOoi)
            .meta(meta)
            .build();

        // Create json object node for upload
        ObjectNode offlineMapJsonNode = getDbJson().asJson(offlineMapWithMappedIds);

        // Perform upload to backend
        CommunityResultCompat<Unit> response = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().createOfflineMap(offlineMapJsonNode));

        // Success requires non-null data in the response; an empty response without data is not
        // treated as success.
        if (response != null && response.getData() != null) {
            getSyncLogger().d(getClass().getSimpleName(), "createObjectOnServer(): successfully created");

            String metaLastModifiedAt = SyncUtils.getMetaLastModifiedAt(offlineMapWithMappedIds);
            // Prefers the map's own meta lastModifiedAt. For example, a meta value T1 replaces the
            // engine's createdAt T0, and without a meta value T0 stays.
            createdAt = metaLastModifiedAt != null ? metaLastModifiedAt : createdAt;
            // The same uploaded node is passed for both JSON fields of the ResultObject, keyed by
            // the map's id.
            return new SyncData<>(new ResultObject(offlineMapWithMappedIds.getId(), offlineMapJsonNode, offlineMapJsonNode, createdAt), null);
        } else {
            // Error mapping: NOT_LOGGED_IN keeps its meaning and any other backend error becomes
            // UNKNOWN_ERROR. A null response, or one with neither data nor error, falls to the
            // NETWORK_ERROR branch.
            if (response != null && response.getError() != null) {
                // Map error to SyncError
                SyncError syncError = response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN
                                      ? SyncError.NOT_LOGGED_IN
                                      : SyncError.UNKNOWN_ERROR;
                getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): session error: " + syncError.name());
                getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + offlineMapJsonNode);
                return new SyncData<>(null, syncError);
            } else {
                // Reached for a null response or one carrying neither data nor an error.
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): createObjectOnServer(): network error: NETWORK_ERROR");
                return new SyncData<ResultObject>(null, SyncError.NETWORK_ERROR);
            }
        }
    }

    /**
     * @api.hide
     */
    @Override
    public SyncData<ResultObject> updateObjectOnServer(
        String objectId,
        ObjectNode offlineMapObjectNode,
        List<SyncPatch> patches,
        String updatedAt)
    {
        // Deserialize JSON first
        OfflineMap offlineMap = getDbJson().fromJson(offlineMapObjectNode, OfflineMap.class);

        // Same precondition as for create: an unsyncable map gets the object error and causes no
        // upload.
        if (!SyncUtils.isSyncable(offlineMap)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): offlineMap is not valid: " + offlineMapObjectNode.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Stays null when the map has no related object, which then uploads the map without one.
        RelatedOoi relatedOoi = null;

        if (offlineMap.getRelatedObject() != null) {
            // Map the related ooi to its backend id, it has to be synced already
            List<String> backendIds = RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(
                CollectionUtils.wrap(offlineMap.getRelatedObject().getId()));

            // An unmapped related OOI blocks the update the same way it blocks the create.
            if (backendIds == null || backendIds.size() != 1) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): related ooi is not synced yet - skipping offline map upload");
                return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
            }

            // Build relatedOoi, with known backendId
            relatedOoi = offlineMap.getRelatedObject()
                .newBuilder()
                .id(backendIds.get(0))
                .set("localId", null)
                .build();
        }

        // Store the local id in the meta's external info
        Meta meta = (offlineMap.getMeta() != null ? offlineMap.getMeta().newBuilder() : Meta.builder())
            .externalInfo(IdObject.builder()
                .id(SyncUtils.getLocalId(offlineMap))
                .build())
            .build();

        // Build new OfflineMap, with mapped local ids
        OfflineMap offlineMapWithMappedIds = offlineMap
            .newBuilder()
            .set("localId", null)
            .relatedObject(relatedOoi)
            .meta(meta)
            .build();

        // Create json object node for upload
        ObjectNode offlineMapJsonNode = getDbJson().asJson(offlineMapWithMappedIds);

        // Perform upload to backend (uses the create call for updates as well)
        CommunityResultCompat<Unit> response = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().createOfflineMap(offlineMapJsonNode));

        // Success again requires non-null data, and the result prefers meta lastModifiedAt over
        // the updatedAt passed in.
        if (response != null && response.getData() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): successfully updated");

            String metaLastModifiedAt = SyncUtils.getMetaLastModifiedAt(offlineMapWithMappedIds);
            updatedAt = metaLastModifiedAt != null ? metaLastModifiedAt : updatedAt;
            return new SyncData<>(new ResultObject(offlineMapWithMappedIds.getId(), offlineMapJsonNode, offlineMapJsonNode, updatedAt), null);
        } else {
            // Same mapping as create: NOT_LOGGED_IN is kept and any other backend error becomes
            // UNKNOWN_ERROR.
            if (response != null && response.getError() != null) {
                // Map error to SyncError
                SyncError syncError = response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN
                                      ? SyncError.NOT_LOGGED_IN
                                      : SyncError.UNKNOWN_ERROR;
                getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): session error: " + syncError.name());
                return new SyncData<>(null, syncError);
            } else {
                // A null response, or one without data or error, is reported as NETWORK_ERROR.
                getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + objectId + "): network error: NETWORK_ERROR");
                return new SyncData<ResultObject>(null, SyncError.NETWORK_ERROR);
            }
        }
    }

    /**
     * @api.hide
     */
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(String objectId, ObjectNode jsonObjectNode)
    {
        // Deletes by the id the engine passes in; the stored JSON node is not read.
        CommunityResultCompat<Unit> response = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().deleteOfflineMap(objectId));

        // A successful delete returns the id with a null second field.
        if (response != null && response.getData() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + objectId + "): successfully deleted");
            return new SyncData<DeleteResultObject>(new DeleteResultObject(objectId, null), null);
        } else if (response != null && response.getError() != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + objectId + "): error NOT_LOGGED_IN");
            return new SyncData<DeleteResultObject>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + objectId + "): error NETWORK_ERROR");
            return new SyncData<DeleteResultObject>(null, SyncError.NETWORK_ERROR);
        }
    }

    /**
     * @api.hide
     */
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> serverIds)
    {
        // Loads all requested maps in one call.
        CommunityResultCompat<List<OfflineMap>> response = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadOfflineMaps(serverIds));

        if (response != null && response.getData() != null) {
            List<ResultObject> syncObjects = new ArrayList<>();

            // Each element is cast to OfflineMap and re-serialized with the repository's database
            // JSON format.
            for (Object object : response.getData()) {
                OfflineMap offlineMap = ((OfflineMap) object);
                ObjectNode jsonNode = getDbJson().asJson(offlineMap);
                // The same node is used for both JSON fields, and the map's meta lastModifiedAt is
                // used as the timestamp.
                syncObjects.add(new ResultObject(offlineMap.getId(), jsonNode, jsonNode, SyncUtils.getMetaLastModifiedAt(offlineMap)));
            }

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + syncObjects.size() +
                " ids (ids = " + Arrays.toString(serverIds.toArray()) + ")");
            return new SyncData<List<ResultObject>>(syncObjects, null);
        } else {
            // NOT_LOGGED_IN is the only error kept as such; anything else, including a null
            // response, becomes NETWORK_ERROR.
            if (response != null && response.getError() != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer():  error NOT_LOGGED_IN (ids = " + Arrays.toString(serverIds.toArray()) + ")");
                return new SyncData<List<ResultObject>>(null, SyncError.NOT_LOGGED_IN);
            } else {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchObjectsFromServer():  error NETWORK_ERROR (ids = " + Arrays.toString(serverIds.toArray()) + ")");
                return new SyncData<List<ResultObject>>(null, SyncError.NETWORK_ERROR);
            }
        }
    }

    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds()
    {
        // Fetches the complete id list with a last-modified value per id.
        CommunityResultCompat<IdListAnswer> response = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadOfflineMapIds());
        if (response != null && response.getData() != null) {

            List<ResultIdObject> syncIdObjects = new ArrayList<>();
            // Iterates getContents() of the answer; every entry becomes one ResultIdObject.
            for (IdObject object : response.getData().getContents()) {
                String lastModifiedAt = SyncUtils.getLastModifiedAt(object);
                // An id without a timestamp is still listed, using the fixed text
                // "missing_timestamp" in place of the value.
                if (lastModifiedAt == null) {
                    lastModifiedAt = "missing_timestamp";
                }
                syncIdObjects.add(new ResultIdObject(object.getId(), lastModifiedAt));
            }

            // Logs the count and the ids joined by convertIdList.
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): loaded " + syncIdObjects.size() + " ids (ids = " + convertIdList(syncIdObjects) + ")");
            return new SyncData<List<ResultIdObject>>(syncIdObjects, null);
        } else {
            // Same error split as the other fetches: NOT_LOGGED_IN or NETWORK_ERROR.
            if (response != null && response.getError() != null && response.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
                return new SyncData<List<ResultIdObject>>(null, SyncError.NOT_LOGGED_IN);
            } else {
                getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
                return new SyncData<List<ResultIdObject>>(null, SyncError.NETWORK_ERROR);
            }
        }
    }

    /**
     * @api.hide
     */
    @Override
    public OfflineMap createBlocking(OfflineMap offlineMap)
    {
        // Validate
        if (!SyncUtils.isSyncable(offlineMap)) {
            // Unsyncable maps are refused with null, and nothing is stored.
            return null;
        }

        // Only a valid related object whose id is still local is rewritten; backend ids are stored
        // as given.
        if (offlineMap.getRelatedObject() != null && offlineMap.getRelatedObject().isValid() && SyncUtils.isLocalId(offlineMap.getRelatedObject().getId())) {
            List<String> foundBackendId =
                RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(offlineMap.getRelatedObject().getId()));
            if (foundBackendId != null && foundBackendId.size() == 1) {
                RelatedOoi relatedOoiWithBackendId = offlineMap.getRelatedObject()
                    .newBuilder()
                    .set("localId", null)
                    .id(foundBackendId.get(0))
                    .build();
                offlineMap = offlineMap.newBuilder().relatedObject(relatedOoiWithBackendId).build();
            } else {
                // A local related id that does not map to exactly one backend id refuses the
                // create with null.
                return null;
            }
        }

        // Builds on the existing meta and timestamp when present, so other meta fields survive.
        Meta.Builder metaBuilder = offlineMap.getMeta() != null ? offlineMap.getMeta().newBuilder() : Meta.builder();
        // Uses the existing timestamp builder when there is one, so only the two time fields set
        // below change.
        Timestamp.Builder timestampBuilder = offlineMap.getMeta() != null && offlineMap.getMeta().getTimestamp() != null
                                             ? offlineMap.getMeta().getTimestamp().newBuilder()
                                             : Timestamp.builder();

        // Create missing properties
        String timestamp = TimestampUtils.iso8601Timestamp();
        // createdAt and lastModifiedAt get the same ISO 8601 value. For example, a map created at
        // time T stores T in both fields.
        ObjectNode resultObjectNode = getDbJson().asJson(
            offlineMap.newBuilder()
                .meta(metaBuilder
                    .timestamp(timestampBuilder.createdAt(timestamp).lastModifiedAt(timestamp).build())
                    .build())
                .build());

        // The same node is passed twice, with a null first argument, and the creation time is
        // handed to the engine as well.
        ObjectNode createdObjectNode =
            getSyncEngine().create(null, resultObjectNode, resultObjectNode, timestamp);

        // A null result from the engine means the create failed, and null is returned.
        OfflineMap createdOfflineMap = createdObjectNode != null ? getDbJson().fromJson(createdObjectNode, OfflineMap.class) : null;
        if (createdOfflineMap != null) {
            // Refreshes the cached id list so the new local id is known before the broadcast goes
            // out.
            refreshCachedIds();
            // Broadcasts the new map with its local id and its backend id.
            sendCreateBroadcast(SyncUtils.getLocalId(createdOfflineMap), SyncUtils.getBackendId(createdOfflineMap));
        }

        return createdOfflineMap;
    }

    /**
     * @api.hide
     */
    @Override
    public OfflineMap updateBlocking(OfflineMap updatedObject)
    {
        // Validate
        if (!SyncUtils.isSyncable(updatedObject)) {
            // Unsyncable maps are refused with null, and nothing is updated.
            return null;
        }

        // Same rewrite as createBlocking: only a valid related object with a local id is mapped to
        // its backend id.
        if (updatedObject.getRelatedObject() != null && updatedObject.getRelatedObject().isValid() &&
            SyncUtils.isLocalId(updatedObject.getRelatedObject().getId())) {

            List<String> foundBackendId =
                RepositoryManager.instance(getOA().getContext()).mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(updatedObject.getRelatedObject().getId()));
            if (foundBackendId != null && foundBackendId.size() == 1) {

                RelatedOoi relatedOoiWithBackendId = updatedObject.getRelatedObject()
                    .newBuilder()
                    .set("localId", null)
                    .id(foundBackendId.get(0))
                    .build();

                updatedObject = updatedObject.newBuilder()
                    .relatedObject(relatedOoiWithBackendId)
                    .build();
            } else {
                // An unmappable related id refuses the update with null.
                return null;
            }
        }

        Meta.Builder metaBuilder = updatedObject.getMeta() != null ? updatedObject.getMeta().newBuilder() : Meta.builder();
        Timestamp.Builder timestampBuilder = updatedObject.getMeta() != null && updatedObject.getMeta().getTimestamp() != null
                                             ? updatedObject.getMeta().getTimestamp().newBuilder()
                                             : Timestamp.builder();

        // Only lastModifiedAt is refreshed; createdAt and the other meta fields stay as they were.
        ObjectNode itemJsonNode = getDbJson().asJson(updatedObject.newBuilder()
            .meta(metaBuilder
                .timestamp(timestampBuilder
                    .lastModifiedAt(TimestampUtils.iso8601Timestamp())
                    .build())
                .build())
            .build());

        // The update is keyed by the map's local id, so the object passed in must carry one.
        ObjectNode existingObjectNode = getSyncEngine().update(SyncUtils.getLocalId(updatedObject), itemJsonNode, itemJsonNode);
        OfflineMap existingOfflineMap = existingObjectNode != null ? getDbJson().fromJson(existingObjectNode, OfflineMap.class) : null;
        if (existingOfflineMap != null) {
            // Unlike createBlocking, the cached ids are not refreshed; only an update broadcast is
            // sent.
            sendUpdateBroadcast(SyncUtils.getLocalId(existingOfflineMap), SyncUtils.getBackendId(existingOfflineMap));
        }
        return existingOfflineMap;
    }

    /**
     * Delete the given item in the repository, together with its related offline ooi.
     *
     * @param objectToDelete   The item to delete.
     *
     * @return                 The async request.
     */
    @Override
    public BaseRequest<OfflineMap> delete(final OfflineMap objectToDelete)
    {
        // The base delete of the map itself is built first and is the starting point of the chain.
        BaseRequest<OfflineMap> deleteMap = super.delete(objectToDelete);
        // Without a related object, or without a base request, there is no OOI to remove, so the
        // plain map delete is returned.
        if (objectToDelete == null || objectToDelete.getRelatedObject() == null || deleteMap == null) {
            return deleteMap;
        }

        // Chains the removal of the related offline OOI after the map delete.
        ChainedOptionalRequest<OfflineMap, OfflineMap> transformOfflineMapToDeleteOOIs =
            new ChainedOptionalRequest<OfflineMap, OfflineMap>(deleteMap)
            {
                @Override
                public BaseRequest<OfflineMap> with(final OfflineMap deletedMap)
                {
                    // Uses the related id from the deleted map the base request delivered, not
                    // from the object passed in.
                    String deletedId = deletedMap == null || deletedMap.getRelatedObject() == null ? null : deletedMap.getRelatedObject().getId();

                    if (deletedId == null) {
                        // Without a related id, the deleted map is passed through. A null map
                        // becomes a failed NoResultException request.
                        return deletedMap != null ? new ResultRequest<>(deletedMap) : RequestFactory.<OfflineMap>createResultRequest(new NoResultException("OfflineMapsRepository.delete: Offline map was null"));
                    }

                    RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

                    // Deletes the related offline OOI and then discards the returned id list.
                    TransformOptionalRequest<List<String>, OfflineMap> deletedOoiToOfflineMap =
                        new TransformOptionalRequest<List<String>, OfflineMap>(repositoryManager.getOffline().deleteByIds(CollectionUtils.wrap(deletedId)))
                        {
                            @Override
                            public OfflineMap to(List<String> input)
                            {
                                // Whatever ids were deleted, the result of the whole chain is the
                                // deleted map.
                                return deletedMap;
                            }
                        };

                    return deletedOoiToOfflineMap;
                }
            };

        return transformOfflineMapToDeleteOOIs;
    }

    /**
     * Load {@link OfflineMap} entry for the given id.
     *
     * @param offlineMapId The offline map to load
     *
     * @return A map OR {@code null}
     */
    @Override
    public BaseRequest<OfflineMap> load(final String offlineMapId)
    {
        // Loads a one-element id list and reduces the resulting list to a single map.
        return RequestFactory.createSingleResultRequest(loadOfflineMaps(CollectionUtils.wrap(offlineMapId)));
    }

    /**
     * Load all {@link OfflineMap}s
     *
     * @return A list of offline maps OR {@code null}
     */
    public BaseRequest<List<OfflineMap>> loadOfflineMaps()
    {
        // A null id list means every locally stored offline map is loaded.
        return loadOfflineMaps(null);
    }

    /**
     * @api.hide
     */
    private BaseRequest<List<OfflineMap>> loadOfflineMaps(final List<String> ids)
    {
        // Runs the store queries in a background block and returns them as a request.
        return getOA().util().block(() -> {
            List<String> idsToLoad;
            if (ids != null) {
                // Copies the given ids so later changes to the caller's list do not affect the
                // query.
                idsToLoad = new ArrayList<>(ids);
            } else {
                // With no ids given, all local ids are queried. A null answer becomes an empty
                // list, giving an empty result.
                IdListResponse allOfflineMapIds = getSyncEngine().queryLocalIds(null);
                idsToLoad = allOfflineMapIds != null ? allOfflineMapIds.getIds() : new ArrayList<>();
            }

            // Loads the JSON rows by local id, passing false as the second argument, and converts
            // them through from.
            return from(getSyncEngine().loadJsonsByLocalIds(idsToLoad, false));
        });
    }

    /**
     * Delete offline map entries for the given ooi ids.
     *
     * @param ooiIds list of ooi ids to delete for
     */
    public BaseRequest<List<String>> deleteByOoiIds(final List<String> ooiIds)
    {
        // Builds the related-id lookup from all stored maps before the given ids are resolved.
        return new ChainedRequest<OfflineIdCollection, List<String>>(loadOfflineIdCollection())
        {
            @Override
            public BaseRequest<List<String>> with(OfflineIdCollection input)
            {
                List<String> ids = new ArrayList<>();
                // Ids that belong to no map are skipped. Two ids pointing at the same map add that
                // map id twice.
                for (String id : ooiIds) {
                    String mapId = input.getMapId(id);
                    if (mapId != null) {
                        ids.add(mapId);
                    }
                }
                // Uses this class's deleteByIds, so the related offline OOIs of the found maps are
                // deleted too.
                return deleteByIds(ids);
            }
        };
    }

    /**
     * Delete offline map entries for the given related object ids.
     *
     * @param relatedObjectIds list of related object ids to delete for
     */
    public BaseRequest<List<String>> deleteByRelatedObjectIds(final List<String> relatedObjectIds)
    {
        // Same lookup as deleteByOoiIds; the collection holds related ids in both local and
        // backend form.
        return new ChainedRequest<OfflineIdCollection, List<String>>(loadOfflineIdCollection())
        {
            @Override
            public BaseRequest<List<String>> with(OfflineIdCollection input)
            {
                List<String> ids = new ArrayList<>();
                for (String id : relatedObjectIds) {
                    String mapId = input.getMapId(id);
                    if (mapId != null) {
                        ids.add(mapId);
                    }
                }
                // Deletes the found maps and, through deleteByIds, their related offline OOIs.
                return deleteByIds(ids);
            }
        };
    }

    /**
     * Delete offline map entries and their related objects for the given ids.
     *
     * @param ids list of ids to delete
     */
    @Override
    public BaseRequest<List<String>> deleteByIds(Collection<String> ids)
    {
        // The request for the base delete of the maps is built first, but it is only handed back
        // as the last link of the chain.
        final BaseRequest<List<String>> deleteMapsRequest = super.deleteByIds(ids);

        // Turns the given ids into the matching local ids, in a background block.
        BaseRequest<List<String>> foundIdsList = getOA().util().block(() -> findMatchingLocalIdsBlocking(ids));

        // Loads the maps for the matched ids, so their related objects can be read before the maps
        // are gone.
        ChainedOptionalRequest<List<String>, List<OfflineMap>> loadOfflineMaps = new ChainedOptionalRequest<List<String>, List<OfflineMap>>(foundIdsList)
        {
            @Override
            public BaseRequest<List<OfflineMap>> with(List<String> foundIdsList)
            {
                return OfflineMapsRepository.this.loadOfflineMaps(foundIdsList);
            }
        };

        ChainedOptionalRequest<List<OfflineMap>, List<String>> deleteRelatedOois = new ChainedOptionalRequest<List<OfflineMap>, List<String>>(loadOfflineMaps)
        {
            @Override
            public BaseRequest<List<String>> with(List<OfflineMap> offlineMaps)
            {
                List<String> relatedOoiIds = new ArrayList<>();

                // A null list of maps yields an empty id list, and an empty delete request is
                // still sent.
                if (offlineMaps != null) {
                    for (OfflineMap offlineMap : offlineMaps) {
                        if (offlineMap.getRelatedObject() != null) {
                            // Collects each map's related id as stored, whether it is local or
                            // backend.
                            relatedOoiIds.add(offlineMap.getRelatedObject().getId());
                        }
                    }
                }

                // Deletes all related offline OOIs in a single request.
                return RepositoryManager.instance(getOA().getContext()).getOffline().deleteByIds(relatedOoiIds);
            }
        };

        // The related deletes come first; the final result is the map delete request built at the
        // start.
        return new ChainedOptionalRequest<List<String>, List<String>>(deleteRelatedOois)
        {
            @Override
            public BaseRequest<List<String>> with(List<String> input)
            {
                return deleteMapsRequest;
            }
        };
    }

    /**
     * @api.hide
     */
    public BaseRequest<OfflineIdCollection> loadOfflineIdCollection(final List<OfflineMap> offlineMaps)
    {
        // Looked up once outside the block and captured by it.
        final RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

        // Maps every local and backend id of a related ooi to the id of its offline map
        return getOA().util().block(() -> {
            // For each map, holds the set of ids under which its related OOI is known.
            Map<String, Set<String>> localBackendMap = new HashMap<>();

            // Each map's related id goes in as stored. A local id also adds its backend id, and
            // the backend id adds all local ids mapped to it.
            for (OfflineMap offlineMap : offlineMaps) {
                Set<String> foundIds = new HashSet<>();

                // Maps without a related object get no entry and so cannot be found through the
                // collection.
                if (offlineMap.getRelatedObject() == null) {
                    continue;
                }

                String relatedId = offlineMap.getRelatedObject().getId();
                // The stored related id is always included, even when it cannot be mapped.
                foundIds.add(relatedId);

                // Example: a related local id L1 mapping to backend B1, whose local ids are {L1},
                // gives the set {L1, B1}.
                if (SyncUtils.isLocalId(relatedId)) {
                    List<String> mappedIdList = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(relatedId));
                    if (mappedIdList != null && mappedIdList.size() == 1) {
                        relatedId = mappedIdList.get(0);
                        foundIds.add(relatedId);
                    } else {
                        // An unmappable local id stops the reverse lookup below; only the stored
                        // local id stays in the set.
                        relatedId = null;
                    }
                }

                // Looks up every local id known for the backend id and adds them to the set.
                if (relatedId != null) {
                    Map<String, Set<String>> mappedLocalIdList = repositoryManager.mapBackendIdsToLocalIds(CollectionUtils.wrap(relatedId));
                    Set<String> localIdSet = mappedLocalIdList.get(relatedId);
                    if (localIdSet != null) {
                        foundIds.addAll(localIdSet);
                    }
                }

                // Removes null entries before the set is stored under the map's id.
                CollectionUtils.removeNulls(foundIds);
                localBackendMap.put(offlineMap.getId(), foundIds);
            }

            // Inverts the map-to-ids table into an id-to-map table. When two maps share a related
            // id, only one is kept, chosen by HashMap iteration order.
            Map<String, String> offlineOoiIdMapIdMapping = new HashMap<>();
            for (Map.Entry<String, Set<String>> mapEntry : localBackendMap.entrySet()) {
                for (String foundIds : mapEntry.getValue()) {
                    offlineOoiIdMapIdMapping.put(foundIds, mapEntry.getKey());
                }
            }

            // The collection is the only result of the block and is built after all maps are
            // processed.
            return new OfflineIdCollection(offlineOoiIdMapIdMapping);
        });
    }

    private BaseRequest<OfflineIdCollection> loadOfflineIdCollection()
    {
        // Loads all stored maps and builds the lookup from them.
        return new ChainedRequest<List<OfflineMap>, OfflineIdCollection>(loadOfflineMaps())
        {
            @Override
            public BaseRequest<OfflineIdCollection> with(List<OfflineMap> offlineMaps)
            {
                return loadOfflineIdCollection(offlineMaps);
            }
        };
    }

    /**
     * Find the offline map for the given ooi id (or it's related ooi id).
     *
     * @param ooiId            The ooi id to lookup
     *
     * @return                 The {@link OfflineMap} entry
     */
    public BaseRequest<OfflineMap> findOfflineMapForOoi(final String ooiId)
    {
        // Works with both local and backend OOI ids, because the collection holds both forms.
        return new ChainedRequest<OfflineIdCollection, OfflineMap>(loadOfflineIdCollection())
        {
            @Override
            public BaseRequest<OfflineMap> with(OfflineIdCollection offlineIdCollection)
            {
                // Returns null when no map relates to the given id.
                final String offlineMapId = offlineIdCollection.getMapId(ooiId);

                if (offlineMapId == null) {
                    // An unknown id fails the request with NoResultException instead of delivering
                    // null.
                    return new ResultRequest<>(new NoResultException("findOfflineMapForOoi: found no mapId"));
                }

                // Loads the single map found and reduces the list to that one map.
                return RequestFactory.<OfflineMap>createSingleResultRequest(
                    OfflineMapsRepository.this.loadOfflineMaps(CollectionUtils.wrap(offlineMapId)));
            }
        };
    }

    /**
     * @api.hide
     */
    public static class OfflineIdCollection
    {
        /**
         * Keys are related-OOI ids in local or backend form, and values are the ids of the offline
         * maps.
         */
        private final Map<String, String> mOfflineOoiIdMapIdMapping;

        public OfflineIdCollection(Map<String, String> offlineOoiIdMapIdMapping)
        {
            mOfflineOoiIdMapIdMapping = offlineOoiIdMapIdMapping;
        }

        public String getMapId(final String ooiId)
        {
            // Returns null when no map is known for the id.
            return mOfflineOoiIdMapIdMapping.get(ooiId);
        }
    }

    /**
     * @api.hide
     */
    @Override
    public SyncError handleQueue(SyncEngineQueueStore.Tag tag, String queueName, List<ObjectNode> nodesInQueue)
    {
        // Nodes of any other queue are ignored, and null is returned for them.
        if (QUEUE_KEY_MAP_ROYALTIES_HITS.equals(queueName)) {
            // Collect the map ids from the queued requests
            Set<String> mapIds = new HashSet<>();
            // Null nodes and nodes without a textual "id" are skipped; the set removes repeated
            // map ids.
            for (ObjectNode e : nodesInQueue) {
                if (e != null) {
                    String mapId = e.path("id").asText(null);
                    if (mapId != null) {
                        mapIds.add(mapId);
                    }
                } else {
                    continue;
                }
            }

            // Nothing usable in the queue returns null at once, with no network call.
            if (mapIds.isEmpty()) {
                return null;
            }

            // Map local ids to backend ids
            Map<String, String> mappedIds = getSyncEngine().mapLocalIdsToBackendIds(new ArrayList<>(mapIds));
            // Only the mapped backend ids are kept, and duplicates collapse again in the set.
            Set<String> backendIds = new HashSet<>(mappedIds.values());
            CollectionUtils.removeNulls(backendIds); // Remove unmapped ids

            // Loads the project map configuration synchronously, with the UPDATE policy, to get
            // the royalty candidates.
            MapConfiguration mapConfig = getOA()
                .projectX()
                .mapConfiguration(CachingOptions.builder()
                    .policy(CachingOptions.Policy.UPDATE)
                    .maxStale(-1)
                    .build())
                .sync();

            // Without a configuration the queue fails with QUEUE_FAILED_CONTINUE_SYNC.
            if (mapConfig == null) {
                return SyncError.QUEUE_FAILED_CONTINUE_SYNC;
            }

            // Example: queued ids A, A and B, where only B maps to backend X, with candidates {X,
            // Y}, send just {X}.
            Set<String> royaltyCandidateIds = CollectionUtils.intersection(
                backendIds,
                mapConfig.getMapRoyaltyCandidates());

            // Only perform request with list with contents!
            if (royaltyCandidateIds.isEmpty()) {
                return null;
            }

            // Perform backend requests
            CommunityResultCompat<Unit> response = CommunityResultCompat.fromRequestSync(getOA().platformDataX().mapRoyaltiesHit(royaltyCandidateIds));
            // A response with data counts as success and returns null.
            if (response != null && response.getData() != null) {
                return null;
            } else {
                // A null response or an error fails the queue with QUEUE_FAILED_CONTINUE_SYNC.
                return SyncError.QUEUE_FAILED_CONTINUE_SYNC;
            }
        } else {
            // Queues not owned by this repository report no error.
            return null;
        }
    }

    /**
     * @api.hide
     */
    @Override
    public void syncDidFinish(int syncId, SyncTrigger trigger, SyncError syncError)
    {
        // Every failure in the skyline step is caught, so super.syncDidFinish always runs.
        try {
            SkylineOfflineLoading skylineOfflineLoading = new SkylineOfflineLoading(getOA().getContext());
            // The skyline step runs only when isAvailable reports it can.
            if (skylineOfflineLoading.isAvailable()) {
                // Loads all stored maps synchronously, on the thread that finishes the sync.
                List<OfflineMap> offlineMaps = loadOfflineMaps().sync();
                if (offlineMaps != null && !offlineMaps.isEmpty()) {
                    for (OfflineMap offlineMap : offlineMaps) {
                        // Adds every bounding box of every map, as north-east latitude and
                        // longitude followed by south-west latitude and longitude.
                        for (BoundingBox box : offlineMap.getBoundingBoxes()) {
                            skylineOfflineLoading.addBounds(
                                box.getNorthEast().getLatitude(),
                                box.getNorthEast().getLongitude(),
                                box.getSouthWest().getLatitude(),
                                box.getSouthWest().getLongitude());
                        }
                    }
                    getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": SyncQueue skyline map bounds: load skyline data...");
                    try {
                        // Blocks until loading ends. The result only chooses which log message is
                        // written; failure is not reported onward.
                        boolean success = skylineOfflineLoading.awaitCompletion();
                        if (success) {
                            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": SyncQueue skyline map bounds: finished loading skyline data, success!");
                        } else {
                            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": SyncQueue skyline map bounds: finished loading skyline data, error!");
                        }
                    } catch (IllegalStateException e) {
                        // An IllegalStateException while waiting is logged as a failed load, and
                        // processing goes on to clear.
                        getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": IllegalStateException while waiting for skylineOfflineLoading.saveForOffline()");
                        getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": SyncQueue skyline map bounds: finished loading skyline data, error!");
                    }
                    // Clears the added bounds once loading has ended or failed inside the inner
                    // try.
                    skylineOfflineLoading.clear();
                }
            }
        } catch (Exception e) {
            // Other exceptions are printed and logged, but they do not stop the sync from
            // finishing.
            e.printStackTrace();
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": Skyline download failed with exception " + e.getMessage());
        }

        // Called last, after the skyline step has finished or failed.
        super.syncDidFinish(syncId, trigger, syncError);
    }

    /**
     * @api.hide
     */
    @Override
    public void syncDidStart(int syncId, SyncTrigger trigger)
    {
        // Emptied before the base class runs, so hits for every map can be queued again in the new
        // cycle.
        mCachedHitForMapIds.clear();
        // Lets the base repository handle the start of the sync after the hit cache is reset.
        super.syncDidStart(syncId, trigger);
    }
}

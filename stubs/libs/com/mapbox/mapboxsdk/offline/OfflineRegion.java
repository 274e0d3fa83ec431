// Stand-in for the map renderer, whose native library has no JVM build: one offline region record
// (id, definition, app metadata) kept by the OfflineManager in its region file. No tiles are stored.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineManager manager;
    private final long id;
    private final OfflineTilePyramidRegionDefinition definition;
    private byte[] metadata;
    private OfflineRegionObserver observer;

    OfflineRegion(OfflineManager manager, long id, OfflineTilePyramidRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.definition = definition;
        this.metadata = metadata;
    }

    public long getId() { return id; }

    public OfflineTilePyramidRegionDefinition getDefinition() { return definition; }

    public byte[] getMetadata() { return metadata; }

    public void updateMetadata(byte[] bytes, OfflineRegionUpdateMetadataCallback callback) {
        metadata = bytes;
        String error = manager.save();
        if (error == null) callback.onUpdate(bytes);
        else callback.onError(error);
    }

    public void setObserver(OfflineRegionObserver observer) { this.observer = observer; }

    /** No tiles are stored, so an active download is complete at once (0 of 0 resources). */
    public void setDownloadState(int state) {
        if (state == STATE_ACTIVE && observer != null) observer.onStatusChanged(new OfflineRegionStatus(0, 0));
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        String error = manager.remove(this);
        if (error == null) callback.onDelete();
        else callback.onError(error);
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    public interface OfflineRegionUpdateMetadataCallback {
        void onUpdate(byte[] metadata);

        void onError(String error);
    }
}

// Stand-in for the map renderer, whose native library has no JVM build: one offline region record
// (id, definition, app metadata) kept by the OfflineManager in its region file. No tiles are stored.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegion {
    private final OfflineManager manager;
    private final long id;
    private final OfflineTilePyramidRegionDefinition definition;
    private byte[] metadata;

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

    public void delete(OfflineRegionDeleteCallback callback) {
        String error = manager.remove(this);
        if (error == null) callback.onDelete();
        else callback.onError(error);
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

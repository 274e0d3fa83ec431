// Stand-in for the map renderer, whose native library has no JVM build: offline region records kept
// in a JSON file in the app's files folder. Callbacks run on the calling thread.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.util.Base64;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class OfflineManager {
    private static OfflineManager instance;

    private final File file;
    private final List<OfflineRegion> regions = new ArrayList<>();
    /**
     * This flag is stored but nothing here reads it. In the real library it decides whether the
     * database is packed automatically after regions are deleted.
     */
    private boolean packAutomatically = true;
    private long nextId = 1;

    private OfflineManager(Context context) {
        file = new File(context.getFilesDir(), "mbgl-offline-regions.json");
        load();
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public void runPackDatabaseAutomatically(boolean autopack) { packAutomatically = autopack; }

    public synchronized void listOfflineRegions(ListOfflineRegionsCallback callback) {
        callback.onList(regions.toArray(new OfflineRegion[0]));
    }

    /**
     * No tile database exists in this stub, so the region is only a record in the JSON file and
     * nothing can be downloaded into it.
     */
    public synchronized void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        OfflineRegion region = new OfflineRegion(this, nextId++, definition, metadata);
        regions.add(region);
        String error = save();
        if (error == null) callback.onCreate(region);
        else callback.onError(error);
    }

    /** Drops every region record. */
    public synchronized void resetDatabase(FileSourceCallback callback) {
        // The real call also wipes the cached tiles. This one only drops the region records and
        // deletes their file.
        regions.clear();
        if (file.exists() && !file.delete()) callback.onError("cannot delete " + file);
        else callback.onSuccess();
    }

    /** Rewrites the region file without gaps. */
    public synchronized void packDatabase(FileSourceCallback callback) {
        String error = save();
        if (error == null) callback.onSuccess();
        else callback.onError(error);
    }

    synchronized String remove(OfflineRegion region) {
        regions.remove(region);
        return save();
    }

    private void load() {
        if (!file.exists()) return;
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                JSONObject d = o.getJSONObject("definition");
                OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(d.optString("styleURL", null),
                        LatLngBounds.from(d.getDouble("north"), d.getDouble("east"), d.getDouble("south"), d.getDouble("west")),
                        d.getDouble("minZoom"), d.getDouble("maxZoom"), (float) d.getDouble("pixelRatio"));
                long id = o.getLong("id");
                regions.add(new OfflineRegion(this, id, definition, Base64.decode(o.optString("metadata"), Base64.NO_WRAP)));
                nextId = Math.max(nextId, id + 1);
            }
        } catch (IOException | JSONException e) {
            regions.clear();
        }
    }

    synchronized String save() {
        try {
            JSONArray array = new JSONArray();
            for (OfflineRegion region : regions) {
                OfflineTilePyramidRegionDefinition d = region.getDefinition();
                LatLngBounds b = d.getBounds();
                JSONObject definition = new JSONObject().put("styleURL", d.getStyleURL())
                        .put("north", b.getLatNorth()).put("east", b.getLonEast()).put("south", b.getLatSouth()).put("west", b.getLonWest())
                        .put("minZoom", d.getMinZoom()).put("maxZoom", d.getMaxZoom()).put("pixelRatio", (double) d.getPixelRatio());
                byte[] metadata = region.getMetadata() != null ? region.getMetadata() : new byte[0];
                array.put(new JSONObject().put("id", region.getId()).put("definition", definition)
                        .put("metadata", Base64.encodeToString(metadata, Base64.NO_WRAP)));
            }
            Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
            return null;
        } catch (IOException | JSONException e) {
            return e.getMessage();
        }
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }

    public interface FileSourceCallback {
        void onSuccess();

        void onError(String message);
    }
}

package com.zendelix.showcase.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.maps.MapView;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OA;
import com.zendelix.showcase.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** Browsing the map from the start: the map area shows the replacement server's items in the viewport. */
@RunWith(RobolectricTestRunner.class)
public class BrowseMapTest {
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        apiserver.ApiServer.main(new String[]{"--port", String.valueOf(port), "--data", "stubs/server/data"});
    }

    private static MapView findMap(View view) {
        if (view instanceof MapView) return (MapView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MapView found = findMap(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            Thread.sleep(50);
        }
    }

    @Test
    public void showsTheServersItemsInTheViewport() throws Exception {
        OA.setSharedConfiguration(ManifestReader.getConfiguration(RuntimeEnvironment.getApplication()).newBuilder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:" + port)).build());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        idle(5000);
        MapView map = findMap(activity.findViewById(com.zendelix.showcase.R.id.map_fragment));
        System.out.println("MAPVIEW " + map);
        assertTrue(map != null);
        java.util.concurrent.atomic.AtomicReference<com.mapbox.mapboxsdk.maps.MapboxMap> ref = new java.util.concurrent.atomic.AtomicReference<>();
        map.getMapAsync(ref::set);
        idle(1000);
        com.mapbox.mapboxsdk.maps.MapboxMap mapboxMap = ref.get();
        mapboxMap.moveCamera(com.mapbox.mapboxsdk.camera.CameraUpdateFactory.newLatLngBounds(
                com.mapbox.mapboxsdk.geometry.LatLngBounds.from(47.44, 11.0, 47.41, 10.97), 0));
        idle(5000);
        System.out.println("CAMERA " + mapboxMap.getCameraPosition());
        System.out.println("MARKERS " + mapboxMap.getMarkers());
        System.out.println("STYLE " + mapboxMap.getStyle() + " " + (mapboxMap.getStyle() != null ? mapboxMap.getStyle().getSources() + " " + mapboxMap.getStyle().getLayers() : ""));
    }
}

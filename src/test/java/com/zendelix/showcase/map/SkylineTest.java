/*
 * Makes the shadow device a phone with camera, accelerometer and magnetic sensor, with location
 * and camera permissions granted and a GPS fix. It then signs in as demo and picks Peak finder
 * from the map's speed dial twice. After each pick it waits until an info-page dialog appears
 * anywhere in the fragment tree. Because count walks the whole tree, the final check sees exactly
 * one dialog only if the second pick added none.
 */
package com.zendelix.showcase.map;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import app.avalanche.KnowledgePageSliderDialogFragment;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.SpeedDialFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

/** On a phone with camera and compass, a user without Pro picks Peak finder in the map's speed dial: its info pages show, and picking it again shows them once, not twice. */
@RunWith(RobolectricTestRunner.class)
public class SkylineTest {
    @Test
    public void infoPagesForAUserWithoutProShowOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The camera feature and the two sensors give the device the camera and compass that the
        // scenario needs.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = signedIn("demo", "demo1234", null);
        Location here = new Location(LocationManager.GPS_PROVIDER); // by the ridge walk
        here.setLatitude(47.425); here.setLongitude(10.99); here.setAccuracy(5); here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        for (int i = 0; i < 2; i++) {
            controller.get().mapFragment.additionalOptionsButton.performClick();
            click(await(controller, SpeedDialFragment.class, "Peak finder").requireView(), "Peak finder");
            // Waits up to 50 rounds of idling with 100 ms sleeps, about five seconds, for a dialog
            // to appear. On the second pass one is already shown, so the loop ends at once and any
            // second copy shows up in the final count.
            for (int j = 0; j < 50 && count(controller.get().getSupportFragmentManager()) == 0; j++, Thread.sleep(100)) shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("copies of the info pages", 1, count(controller.get().getSupportFragmentManager()));
    }

    private static int count(FragmentManager manager) {
        int n = 0;
        // Each fragment adds one if it is the info-page dialog, plus whatever its child manager
        // holds, so dialogs nested inside other fragments are counted too.
        for (Fragment f : manager.getFragments()) n += (f instanceof KnowledgePageSliderDialogFragment ? 1 : 0) + count(f.getChildFragmentManager());
        return n;
    }
}

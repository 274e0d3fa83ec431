package com.zendelix.showcase.modules;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

/** A new user opens Record from the bottom bar, starts, walks ten fixes along a line, pauses and stops: the finish dialog shows the time in motion. */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordingTest {
    @Test
    public void recordsPausesAndStops() throws Exception {
        var controller = openRecorder();
        TrackRecorderModuleFragment recorder = await(controller, TrackRecorderModuleFragment.class);
        com.zendelix.showcase.framework.views.ToolsCardView tools = recorder.requireView().findViewById(R.id.tools_card_view);
        tools.findViewByTag("START").performClick();
        for (int i = 0; i < 300 && tools.findViewByTag("PAUSE") == null; i++) idle(0);
        android.view.View stats = recorder.requireView().findViewById(R.id.elevation_profile_view);
        String[] before = settle(stats); long t0 = System.currentTimeMillis(); walk(t0, 0, 10);
        String[] moving = settle(stats); // time, distance, ascent, descent
        for (int i = 0; i < 3; i++) assertNotEquals("stat " + i + " did not rise", before[i], moving[i]);
        assertTrue("the recorder's time shows no seconds: " + moving[0], moving[0].endsWith(" s")); // 90 s in motion
        tools.findViewByTag("PAUSE").performClick();
        String[] paused = settle(stats);
        walk(t0, 10, 13); // the user walks on while paused
        assertEquals(String.join("|", paused), String.join("|", settle(stats)));
        tools.findViewByTag("STOP").performClick();
        await(controller, EndTrackOverviewFragment.class, "1\u00a0min"); // the finish dialog, with the 90 s walked in motion
    }

    /** Signed in, with location on, Health Connect and the recorder service at hand, the user opens Record from the bottom bar. */
    static org.robolectric.android.controller.ActivityController<MainActivity> openRecorder() throws Exception { return openRecorder("demo", "demo1234"); }
    static org.robolectric.android.controller.ActivityController<MainActivity> openRecorder(String user, String password) throws Exception {
        testing.ReplacementServer.start(); testing.StartupProviders.start(); hosts.HealthConnectStandIn.install(RuntimeEnvironment.getApplication());
        new com.zendelix.sdk.OAX(RuntimeEnvironment.getApplication()).communityX().user().login(user, password).sync(); // a signed-in user
        com.zendelix.sdk.api.sync.RepositoryManager.instance(RuntimeEnvironment.getApplication()).requestCommunitySync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        var locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        locations.setLocationEnabled(true); locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Android hands a bound screen the service's binder; Robolectric does once it is told which.
        android.content.Intent service = new android.content.Intent(RuntimeEnvironment.getApplication(), TrackRecorderService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service,
                service.getComponent(), Robolectric.setupService(TrackRecorderService.class).onBind(service));
        var controller = Robolectric.buildActivity(MainActivity.class).setup(); var ready = new java.util.concurrent.atomic.AtomicBoolean();
        com.zendelix.sdk.api.sync.RepositoryManager.instance(RuntimeEnvironment.getApplication()).waitFullyInitialized(ready::set);
        for (int i = 0; i < 200 && (!ready.get() || app.livedata.UserDataSource.FACTORY.getInstance(RuntimeEnvironment.getApplication()).getValue() == null); i++) idle(0);
        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_track_recorder); return controller;
    }
    static void walk(long t0, int from, int to) throws InterruptedException { // in the lake valley northwards, 55 m and 10 s apart
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        for (int i = from; i < to; i++) {
            Thread.sleep(1100); // the screen takes one update a wall-clock second
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(47.42 + i * 0.0005); fix.setLongitude(11.0); fix.setAltitude(500 + i * 5); fix.setAccuracy(5); fix.setSpeed(5.5f);
            fix.setTime(t0 + i * 10_000L); fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            idle(10_000);
        }
    }
    private static String[] settle(android.view.View stats) throws InterruptedException { // once they stop changing
        String last = null;
        for (int i = 0; i < 30 && !texts(stats).equals(last); i++) {
            last = texts(stats);
            for (int j = 0; j < 10; j++) idle(500);
        }
        return last.split("\\|");
    }
    static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); Thread.sleep(100);
    }
}

package com.zendelix.showcase.modules;

import android.app.Application;
import android.content.Intent;
import android.location.*;
import app.avalanche.KnowledgePageFragment;
import com.google.android.exoplayer2.ExoPlayer;
import com.zendelix.showcase.content.dradezo.player.*;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.click;

/** Near the town wall, a user opens the audio guide from the map's speed dial and picks the walk: its two stops play, pause and skip; a second walk picked then plays after the first's stops. */
@RunWith(RobolectricTestRunner.class)
public class AudioGuideTest {
    @Test
    public void audioGuidePlaysPausesAndSkips() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        testing.Screens.online();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Android binds the screen to the audio guide service and hands the service the screen's start command
        ServiceController<DradeZoService> service = Robolectric.buildService(DradeZoService.class).create();
        Intent bind = new Intent(app, DradeZoService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        // Robolectric's audio track takes a whole stop at once, so a stop would end before the screen shows it: the player's first write waits for the test
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, audio, format) -> {
            try { held.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        try { play(app, service, locations, held); } finally { held.countDown(); }
    }

    private void play(Application app, ServiceController<DradeZoService> service, LocationManager locations, java.util.concurrent.CountDownLatch held) throws Exception {
        var controller = testing.Screens.signedIn("demo", "demo1234", null);
        Location here = new Location(LocationManager.GPS_PROVIDER); // 500 m from the walk's start
        here.setLatitude(51.7045); here.setLongitude(9.6); here.setAccuracy(5); here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(here);

        controller.get().mapFragment.additionalOptionsButton.performClick(); // the map's speed dial: Audio guide
        click(await(controller, com.zendelix.showcase.framework.SpeedDialFragment.class, "Audio guide").requireView(), "Audio guide");
        click(await(controller, KnowledgePageFragment.class, "Audio guide", "Start").requireView(), "Start");
        DradeZoFragment guide = await(controller, DradeZoFragment.class, "Town wall audio walk");
        click(guide.requireView(), "Town wall audio walk");
        Intent start = shadowOf(app).getNextStartedService(); // the screen's bind comes first
        while (start != null && start.getAction() == null) start = shadowOf(app).getNextStartedService();
        service.get().onStartCommand(start, 0, 1);
        await(controller, DradeZoFragment.class, "Town wall audio walk - At the gate");
        ExoPlayer player = DradeZoManager.Companion.getInstance(app).getMediaController();
        assertEquals("the walk's two stops are queued", 2, player.getMediaItemCount());
        assertTrue(player.getPlayWhenReady());
        assertEquals(0, player.getCurrentMediaItemIndex());

        guide.requireView().findViewById(R.id.exo_pause).performClick();
        assertFalse(player.getPlayWhenReady());
        guide.requireView().findViewById(R.id.exo_next).performClick();
        await(controller, DradeZoFragment.class, "Town wall audio walk - The tower");
        assertEquals(1, player.getCurrentMediaItemIndex());

        held.countDown(); // the player goes on and takes in the walk picked next
        click(guide.requireView(), "Mill race audio walk");
        for (int i = 0; i < 300 && player.getMediaItemCount() < 3; i++) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(100); }
        assertEquals("the walk picked while the first is on follows its stops", "9513", player.getMediaItemAt(2).mediaId);
    }
}

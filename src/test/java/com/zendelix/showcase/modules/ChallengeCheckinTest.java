package com.zendelix.showcase.modules;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import app.detail.DetailsFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

/**
 * A user signs up for the chapel and hut challenge from its Details page and records a walk: from 2 km away to the
 * chapel, then to the hut. At each place the user is checked in: the server's progress holds both, the progress
 * notification shows, and the challenge's leaderboard shows the user, by the name the profile shows, at 100 %.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeCheckinTest {
    @Test
    public void walkPastBothPlacesChecksIn() throws Exception {
        var controller = TrackRecordingTest.openRecorder("member", "member1234");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/7001")));
        click(await(controller, OoiDetailsFragment.class, "Chapel and hut summer challenge", "Details").requireView(), "Details");
        click(await(controller, DetailsFragment.class, "Sign up").requireView(), "Sign up");
        for (int i = 0; i < 300 && progress("Mia Member").isEmpty(); i++) TrackRecordingTest.idle(100);
        assertEquals("[]", progress("Mia Member")); // signed up on the server, nothing achieved yet

        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_track_recorder);
        com.zendelix.showcase.framework.views.ToolsCardView tools = await(controller, TrackRecorderModuleFragment.class).requireView().findViewById(R.id.tools_card_view);
        for (int i = 0; i < 300 && tools.findViewByTag("START") == null; i++) TrackRecordingTest.idle(100);
        tools.findViewByTag("START").performClick();
        for (int i = 0; i < 300 && tools.findViewByTag("PAUSE") == null; i++) TrackRecordingTest.idle(0);
        long t0 = System.currentTimeMillis();
        walkTo(t0, 0, 47.41, 10.97, "[]"); // 2 km away: nothing
        walkTo(t0, 1, 47.4252, 10.9911, "[\"2001\"]"); // the chapel
        walkTo(t0, 2, 47.4301, 10.9955, "[\"2001\",\"3001\"]"); // the hut

        Notification notice = null;
        for (int i = 0; i < 300 && notice == null; i++, TrackRecordingTest.idle(100)) notice = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(67581);
        assertNotNull("no progress notification", notice);
        assertEquals("You reached a point of Chapel and hut summer challenge", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2 of 2 of the challenge Chapel and hut summer challenge", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/7001")));
        await(controller, OoiDetailsFragment.class, "Leaderboard", "|Mia Member|100\u00A0%|");
    }

    /** A fix at the point, 10 minutes after the last; the server's completed POIs of the user become the expected ones. */
    private static void walkTo(long t0, int i, double latitude, double longitude, String expected) throws Exception {
        Thread.sleep(1100);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude); fix.setLongitude(longitude); fix.setAltitude(1500); fix.setAccuracy(5); fix.setSpeed(1.5f);
        fix.setTime(t0 + i * 600_000L); fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        TrackRecordingTest.idle(10_000);
        for (int j = 0; j < 300 && !progress("Mia Member").equals(expected); j++) TrackRecordingTest.idle(100);
        for (int j = 0; j < 20; j++) TrackRecordingTest.idle(100); // nothing more comes
        assertEquals(expected, progress("Mia Member"));
    }

    /** The completed POIs of the user's participation in the chapel and hut challenge, as the server's leaderboard tells them; "" before the user takes part. */
    static String progress(String user) throws Exception {
        String board = testing.ReplacementServer.http("http://127.0.0.1:" + testing.ReplacementServer.start() + "/api/v2/challenge/7001/leaderboard", null, null);
        for (var participant : new com.fasterxml.jackson.databind.ObjectMapper().readTree(board).path(0).path("contents"))
            if (user.equals(participant.path("meta").path("author").path("name").asText())) return participant.path("progress").path("completedPoiIds").toString();
        return "";
    }
}

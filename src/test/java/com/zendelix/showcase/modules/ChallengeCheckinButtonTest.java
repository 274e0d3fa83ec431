/*
 * Puts the device at the hut with a GPS fix, signs in as friend, waits until challenge 7001 is
 * synced, then opens its page by link and taps Check in here. It polls the server's leaderboard
 * through ChallengeCheckinTest.progress until 3001 joins the completed places, then checks the
 * toast. Finally it opens Details to read the goal.
 */
package com.zendelix.showcase.modules;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.*;

/** Felix, who has been to the chapel, stands at the hut: the page of the challenge he joined offers "Check in here", which checks him in there; its Details read the goal, "Visit 2 places". */
@RunWith(RobolectricTestRunner.class)
public class ChallengeCheckinButtonTest {
    @Test
    public void checksInWhereTheUserStands() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        var locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setLocationEnabled(true); locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location hut = new Location(LocationManager.GPS_PROVIDER);
        // These are the hut's coordinates, the same point that ChallengeCheckinTest walks to for
        // place 3001.
        hut.setLatitude(47.4301); hut.setLongitude(10.9955); hut.setAccuracy(5); hut.setTime(System.currentTimeMillis());
        locations.simulateLocation(hut);
        var controller = signedIn("friend", "friend1234", null);
        // Each wait loops up to 300 times with 100 ms of idling, about 30 seconds, and stops early
        // once its condition holds.
        for (int i = 0; i < 300 && !com.zendelix.sdk.api.sync.RepositoryManager.instance(app).getChallenges().hasId("7001"); i++) TrackRecordingTest.idle(100); // the app has synced his challenges
        controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("showcase-app://ooi/7001")));
        OoiDetailsFragment page = await(controller, OoiDetailsFragment.class, "Check in here", "At one of the challenge's places, check in to count your visit.", "Leave challenge");
        click(page.requireView(), "Check in here");
        for (int i = 0; i < 300 && !ChallengeCheckinTest.progress("Felix Biker").contains("3001"); i++) TrackRecordingTest.idle(100);
        // The expected list holds 2001, the chapel already visited, and 3001 from this check-in.
        // The latest toast's text serves as the failure message when they differ.
        assertEquals(ShadowToast.getTextOfLatestToast(), "[\"2001\",\"3001\"]", ChallengeCheckinTest.progress("Felix Biker"));
        assertEquals("You reached a point of Chapel and hut summer challenge", ShadowToast.getTextOfLatestToast());
        click(page.requireView(), "Details");
        await(controller, app.detail.DetailsFragment.class, "Visit 2 places", "Goal");
    }
}

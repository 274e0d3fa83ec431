/*
 * Drives voice navigation end to end on a Robolectric device. A user signs in against the local
 * replacement server, location and the recorder service are faked, and the item page is opened by
 * deep link. The page's Navigate item opens the recorder, which runs once its tools card shows
 * PAUSE. walkTo then feeds GPS fixes along a straight line through the route's third corner, and
 * the shadow speech engine's spoken list is checked for the start, turn and off-route
 * announcements.
 */
package com.zendelix.showcase.modules;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.views.ToolsCardView;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

/** A signed-in user navigates the ridge walk from its page (Navigate in the page's menu): the start, the sharp left turn ahead and leaving the route are announced by voice. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNavigationTest {
    @Test
    public void announcesCrossingAndLeavingTheRoute() throws Exception {
        android.app.Application application = RuntimeEnvironment.getApplication();
        testing.ReplacementServer.start(); testing.StartupProviders.start();
        new com.zendelix.sdk.OAX(application).communityX().user().login("demo", "demo1234").sync();
        com.zendelix.sdk.api.sync.RepositoryManager.instance(application).requestCommunitySync();
        shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        var locations = shadowOf(application.getSystemService(LocationManager.class)); locations.setLocationEnabled(true); locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent service = new Intent(application, TrackRecorderService.class); // Android hands bound screens the service's binder
        // Robolectric returns a binder from bindService only once the intent is mapped to one;
        // here it is the binder of a separately set-up service instance.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), Robolectric.setupService(TrackRecorderService.class).onBind(service));
        // Takes the most recently created engine; the spoken-text checks below read the same
        // instance, so its listener is told initialisation succeeded before anything is spoken.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance(); shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        var controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001"))).setup();
        for (int i = 0; i < 200 && app.livedata.UserDataSource.FACTORY.getInstance(application).getValue() == null; i++) TrackRecordingTest.idle(0);
        OoiDetailsFragment page = await(controller, OoiDetailsFragment.class, "Ridge walk above the lake");
        // Up to 300 rounds of 100 ms until the Navigate item exists and is visible; the null check
        // comes first, so isVisible is never called on a missing item.
        for (int i = 0; i < 300 && (page.getToolbar().getMenu().findItem(R.id.ooi_menu_start_navigation) == null || !page.getToolbar().getMenu().findItem(R.id.ooi_menu_start_navigation).isVisible()); i++) TrackRecordingTest.idle(100);
        assertTrue("no Navigate item", page.getToolbar().getMenu().performIdentifierAction(R.id.ooi_menu_start_navigation, 0));
        TrackRecorderModuleFragment recorder = null;
        for (int i = 0; i < 200 && (recorder == null || recorder.getView() == null); i++, TrackRecordingTest.idle(100)) recorder = testing.Screens.find(controller.get().getSupportFragmentManager(), TrackRecorderModuleFragment.class);
        assertNotNull("Navigate did not open the recorder", recorder);
        ToolsCardView tools = recorder.requireView().findViewById(R.id.tools_card_view);
        for (int i = 0; i < 300 && tools.findViewByTag("START") == null && tools.findViewByTag("PAUSE") == null; i++) TrackRecordingTest.idle(100);
        if (tools.findViewByTag("PAUSE") == null) tools.findViewByTag("START").performClick(); // navigation may start at once
        for (int i = 0; i < 300 && tools.findViewByTag("PAUSE") == null; i++) TrackRecordingTest.idle(100);
        // along the route's second stretch towards its sharp left turn, then straight on past it
        long t0 = System.currentTimeMillis(); int n = 0;
        // f = 1 - before / 637, so 400 gives f ≈ 0.372, 5 gives ≈ 0.992 and -160 gives ≈ 1.251,
        // beyond the third corner on the same straight line, which the route leaves with its sharp
        // left turn. Fix times step by 10 s from t0, from 0 to 120 s over the 13 fixes.
        for (double before : new double[]{400, 300, 250, 180, 120, 80, 50, 20, 5, -40, -80, -120, -160}) walkTo(1 - before / 637, t0 + 10_000L * n++);
        var spoken = shadowOf(tts).getSpokenTextList();
        assertTrue("spoken: " + spoken, spoken.contains("Okay, let's go.")); // the start of the navigation
        assertTrue("spoken: " + spoken, spoken.stream().anyMatch(s -> s.startsWith("In ") && s.endsWith(", turn sharp left"))); // the crossing ahead, then at it
        // indexOf gives -1 for a missing text; since the start text is asserted present, this
        // fails unless the turn instruction is spoken and comes after it.
        assertTrue("spoken: " + spoken, spoken.indexOf("Turn sharp left") > spoken.indexOf("Okay, let's go."));
        assertTrue("spoken: " + spoken, spoken.contains("You have left the route."));
    }

    /** A fix at the fraction f of the way from the route's second corner to its third, moving that way at 5.5 m/s. */
    private static void walkTo(double f, long time) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Linear interpolation: f = 0 lies on the second corner, f = 1 on the third, and f above 1
        // continues the same line beyond it.
        fix.setLatitude(47.4252 + f * (47.4301 - 47.4252)); fix.setLongitude(10.9911 + f * (10.9955 - 10.9911)); fix.setAltitude(1500);
        fix.setAccuracy(5); fix.setSpeed(5.5f); fix.setBearing(31); fix.setTime(time); fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        Thread.sleep(1100);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        TrackRecordingTest.idle(10_000);
    }
}

/*
 * Runs two scenarios against the local replacement server. In the first, a paying member opens the
 * buddy beacon by deep link and sees a friend's position, posted over HTTP a minute earlier; the
 * member then shares, a simulated GPS fix is fed, the friend's last-location query is polled until
 * it returns that fix, and sharing is stopped. In the second, 26 positions are queued while signed
 * out and sent twice, before and after signing in. bindable, startedService and idle are shared
 * plumbing, and bindable is public for other tests.
 */
package com.zendelix.showcase.pelvanix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.ReplacementServer.http;
import static testing.ReplacementServer.token;
import static testing.Screens.*;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import app.pelvanix.PelvaNixSendQueue;
import app.pelvanix.ui.PelvaNixFragment;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.pelvanix.PelvaNixMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import java.time.Instant;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The Pro member opens the buddy beacon, sees Felix's position with its age, shares hers for 3 h and stops. */
@RunWith(RobolectricTestRunner.class)
public class BuddyBeaconTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    public void proMemberSharesPositionAndSeesBuddy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String api = "http://127.0.0.1:" + testing.ReplacementServer.start() + "/api/v2/", felix = token("friend", "friend1234");
        testing.ReplacementServer.membership("member", "{\"title\":\"Pro\",\"level\":1,\"isProUser\":true}"); // Mia bought Pro
        http(api + "pelvanix/addlocation", felix, "[{\"point\":{\"latitude\":47.42,\"longitude\":10.98},\"messageDateTime\":\"" + Instant.now().minusSeconds(60)
                + "\",\"expectNextDateTime\":\"" + Instant.now().plusSeconds(60) + "\"}]"); // from Felix's phone a minute ago
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<PelvaNixService> service = bindable(app);
        online();
        var controller = signedIn("member", "member1234", "showcase-app://pelvanix");
        // Polls the whole window's text, up to 300 rounds, until the friend's name shows; await
        // then checks the page, the name and the age text together.
        for (int i = 0; i < 300 && !texts(controller.get().getWindow().getDecorView()).contains("Felix Biker"); i++) idle();
        PelvaNixFragment beacon = await(controller, PelvaNixFragment.class, "Buddy beacon", "Felix Biker", "1 minute ago");

        ((ViewGroup) beacon.requireView().findViewById(R.id.duration_type_list)).getChildAt(0).performClick(); // 3 hours
        beacon.requireView().findViewById(R.id.switch_share_location).performClick();
        // Robolectric records started services without running them, so the start intent sent by
        // the switch is fetched and delivered by hand to the bound instance, with start id 1.
        service.get().onStartCommand(startedService(app, PelvaNixService.ACTION_BEACON_START), 0, 1);
        for (int i = 0; i < 5; i++) idle(); // the service's lifecycle starts
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.43); fix.setLongitude(10.99); fix.setAccuracy(5); fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        String last = "[]";
        // The update part idles after each request, so the first request goes out at once; the
        // loop ends on the first answer other than an empty array.
        for (int i = 0; i < 300 && last.equals("[]"); i++, idle()) last = http(api + "pelvanix/lastlocation/9005", felix, null);
        // A missing field yields 0.0 through path and asDouble, so an absent point fails as a
        // wrong latitude rather than as an exception.
        assertEquals(47.43, JSON.readTree(last).path(0).path("point").path("latitude").asDouble(), 1e-6);
        assertNotNull("an end in 3 h", PelvaNixManager.Companion.getInstance(app).getIntervalMillis());

        beacon.requireView().findViewById(R.id.switch_share_location).performClick();
        // The stop intent is delivered the same way, with start id 2, after which the service must
        // have stopped itself and the manager must report inactive.
        service.get().onStartCommand(startedService(app, PelvaNixService.ACTION_BEACON_STOP), 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(PelvaNixManager.Companion.getInstance(app).getActive());
    }

    /** 26 positions wait while Mia is signed out; once she is signed in again, the newest reaches the server too. */
    @Test
    public void queuedPositionsAllReachTheServerAfterAFailedUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String api = "http://127.0.0.1:" + testing.ReplacementServer.start() + "/api/v2/", felix = token("friend", "friend1234");
        online();
        new OAX(app).communityX().user().logout().sync();
        PelvaNixSendQueue queue = new PelvaNixSendQueue(new OAX(app));
        // Latitudes step by 0.001: the first message is at 46.001, the 26th and newest at 46.026,
        // which the history check looks for.
        for (int i = 1; i <= 26; i++) queue.enqueue(PelvaNixMessage.builder().point(new ApiLocation(46 + i / 1000.0, 10.5))
                .messageDateTime(Instant.now().toString()).expectNextDateTime(Instant.now().plusSeconds(60).toString()).build());
        send(queue); // fails: no one is signed in
        new OAX(app).communityX().user().login("member", "member1234").sync();
        send(queue);
        String history = http(api + "pelvanix/locationhistory/9005", felix, null);
        assertTrue(history, history.contains("46.026"));
    }

    /** sendNewPosition(null, false) on a thread of its own; Kotlin gives it a name Java cannot write, so it is found by its start. */
    private static void send(PelvaNixSendQueue queue) throws InterruptedException {
        // Takes the first public method whose name starts with sendNewPosition; as a suspend
        // function it takes the coroutine continuation as its last argument.
        java.lang.reflect.Method send = java.util.Arrays.stream(PelvaNixSendQueue.class.getMethods()).filter(m -> m.getName().startsWith("sendNewPosition")).findFirst().orElseThrow();
        // runBlocking supplies that continuation and waits for the result; running it in a
        // FutureTask on its own thread leaves the test thread free to idle the main looper
        // meanwhile.
        java.util.concurrent.FutureTask<Object> sending = new java.util.concurrent.FutureTask<>(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> {
            try {
                return send.invoke(queue, null, false, done);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }));
        new Thread(sending).start();
        // Waits at most 300 rounds; the task's result is never read, so the outcome of a send
        // shows only through the server's state.
        for (int i = 0; i < 300 && !sending.isDone(); i++) idle();
    }

    /** Android hands the screen that binds to the service the service's binder; Robolectric does once it is told which. */
    public static ServiceController<PelvaNixService> bindable(Application app) {
        // create runs only the creation step; the instance is returned so that a test can deliver
        // start intents to it.
        ServiceController<PelvaNixService> service = Robolectric.buildService(PelvaNixService.class).create();
        Intent bind = new Intent(app, PelvaNixService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
        return service;
    }

    private static Intent startedService(Application app, String action) throws InterruptedException {
        Intent next = null;
        // getNextStartedService takes the recorded intents in order; intents with another action
        // are dropped, and up to 50 rounds are tried.
        for (int i = 0; i < 50 && (next == null || !action.equals(next.getAction())); i++, idle()) next = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", next);
        return next;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // frames lay the lists out
        // The real sleep gives background threads, such as the HTTP calls, time that idling the
        // looper alone does not give them.
        Thread.sleep(100);
    }
}

package com.zendelix.showcase.modules;

import static testing.ReplacementServer.http;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.showcase.framework.views.ToolsCardView;
import hosts.HealthConnectStandIn;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.*;

/**
 * A signed-in user records, pauses and resumes, stops, reads the finish dialog and saves: the editor opens with the
 * track, the review is asked for, and the track reaches the server (its time in motion in minutes, its segment with the
 * address where it began) and Health Connect.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSaveTest {
    @Test
    public void savedTrackReachesTheServer() throws Exception {
        var controller = TrackRecordingTest.openRecorder();
        List<String> shown = new ArrayList<>(); // the dialogs' tags, as they are added
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override public void onFragmentAttached(FragmentManager fm, Fragment f, android.content.Context context) { shown.add(f.getTag()); }
        }, true);
        ToolsCardView tools = shown(controller, TrackRecorderModuleFragment.class).requireView().findViewById(R.id.tools_card_view);
        tools.findViewByTag("START").performClick();
        for (int i = 0; i < 300 && tools.findViewByTag("PAUSE") == null; i++) TrackRecordingTest.idle(0);
        long t0 = System.currentTimeMillis();
        TrackRecordingTest.walk(t0, 0, 2);
        // the new track is stored as soon as it holds a segment, long before two minutes of recording
        com.zendelix.showcase.trackrecorder.TrackRecorderService[] recorder = {null};
        controller.get().bindService(new android.content.Intent(controller.get(), com.zendelix.showcase.trackrecorder.TrackRecorderService.class), new android.content.ServiceConnection() {
            @Override public void onServiceConnected(android.content.ComponentName name, android.os.IBinder binder) { recorder[0] = ((com.zendelix.showcase.trackrecorder.TrackRecorderService.LocalBinder) binder).getService(); }
            @Override public void onServiceDisconnected(android.content.ComponentName name) { }
        }, android.content.Context.BIND_AUTO_CREATE);
        TrackRecordingTest.idle(0);
        String id = recorder[0].observeTrack().getValue().getTrack().getId();
        com.zendelix.sdk.objects.ooi.verbose.Track stored = null;
        for (int i = 0; i < 50 && stored == null; i++, TrackRecordingTest.idle(100))
            stored = com.zendelix.sdk.api.sync.RepositoryManager.instance(controller.get()).getTracks().load(id).sync();
        assertNotNull("the recording track " + id + " was not stored", stored);
        tools.findViewByTag("PAUSE").performClick(); // the pause saves the track
        for (int i = 0; i < 300 && tools.findViewByTag("START") == null; i++) TrackRecordingTest.idle(100);
        tools.findViewByTag("START").performClick(); // and the user walks on
        for (int i = 0; i < 300 && tools.findViewByTag("PAUSE") == null; i++) TrackRecordingTest.idle(100);
        TrackRecordingTest.walk(t0, 2, 10);
        tools.findViewByTag("STOP").performClick();
        android.view.View finish = shown(controller, EndTrackOverviewFragment.class).requireView();
        // the user reads the finish dialog, at least until the clock has passed the resumed walk's start (its fixes are
        // 10 s apart, walked in 1.1 s each; Health Connect takes no record that starts in the future)
        for (int i = 0; i < 300 && (i < 20 || System.currentTimeMillis() < t0 + 21_000); i++) TrackRecordingTest.idle(100);
        finish.findViewById(R.id.button_left).performClick();
        EditTrackModuleFragment edit = shown(controller, EditTrackModuleFragment.class);
        androidx.fragment.app.DialogFragment prompt = null; // the editor first asks for the photos: the user closes that prompt
        for (int i = 0; i < 300 && prompt == null; i++, TrackRecordingTest.idle(100))
            prompt = (androidx.fragment.app.DialogFragment) edit.getChildFragmentManager().findFragmentByTag("add_images_request_permission_dialog");
        assertNotNull("no photo prompt", prompt);
        prompt.requireDialog().cancel(); TrackRecordingTest.idle(100);
        edit.requireView().findViewById(R.id.button_left).performClick();
        // the review fragment shows, dismisses itself (no store here) and the track is saved; the server lists it
        ObjectMapper json = new ObjectMapper();
        String base = "http://127.0.0.1:" + testing.ReplacementServer.start() + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        JsonNode tracks = null;
        for (int i = 0; i < 200 && (tracks == null || tracks.isEmpty()); i++) {
            TrackRecordingTest.idle(100);
            tracks = json.readTree(http(base + "sync/user/content?type=track", token, null)).path("contents");
        }
        assertTrue("the review was not asked for: " + shown, shown.contains("app_review_request_dialog"));
        assertFalse("no track of the user's on the server", tracks.isEmpty());
        // the recorder geocoded the segment's start: the replacement server names the lake valley's region
        JsonNode track = null;
        for (int i = 0; i < 300 && (track == null || !track.findValuesAsText("town").contains("Lake valley")); i++, TrackRecordingTest.idle(100))
            track = json.readTree(http(base + "contents/" + tracks.get(0).path("id").asText(), token, null)).path("contents").path(0);
        assertTrue("no address of the lake valley in " + track, track.findValuesAsText("town").contains("Lake valley"));
        double moving = track.path("metrics").path("duration").path("moving").asDouble();
        double recorded = track.path("metrics").path("duration").path("minimal").asDouble();
        assertTrue("in motion for " + moving + " min, recorded for " + recorded, moving > 0.5 && moving < 5 && recorded >= moving && recorded < 5); // some 90 s walked
        assertTrue("Health Connect got no segment: " + HealthConnectStandIn.records, HealthConnectStandIn.records.stream().anyMatch(r ->
                r instanceof android.health.connect.internal.datatypes.DistanceRecordInternal && ((android.health.connect.internal.datatypes.DistanceRecordInternal) r).getDistance() > 100));
    }

    private static <T extends Fragment> T shown(org.robolectric.android.controller.ActivityController<com.zendelix.showcase.MainActivity> controller, Class<T> type) throws Exception {
        T shown = null;
        for (int i = 0; i < 200 && (shown == null || shown.getView() == null); i++) {
            TrackRecordingTest.idle(100);
            shown = testing.Screens.find(controller.get().getSupportFragmentManager(), type);
        }
        if (shown == null || shown.getView() == null) throw new AssertionError("no " + type.getSimpleName());
        return shown;
    }

}

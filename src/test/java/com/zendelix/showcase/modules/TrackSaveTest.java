package com.zendelix.showcase.modules;

import static testing.ReplacementServer.http;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.showcase.framework.views.ToolsCardView;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user records ten fixes, stops and saves from the finish dialog: the review is asked for and the track reaches the server, its segment with the address where it began. */
@RunWith(RobolectricTestRunner.class)
public class TrackSaveTest {
    @Test
    public void savedTrackReachesTheServer() throws Exception {
        HealthConnectStandIn.install(RuntimeEnvironment.getApplication()); // the user granted the app's health writes there, as the package's flags tell
        android.content.pm.PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        for (int i = 0; i < info.requestedPermissions.length; i++) if (info.requestedPermissions[i].startsWith("android.permission.health.")) info.requestedPermissionsFlags[i] |= android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED;
        var controller = TrackRecordingTest.openRecorder();
        List<String> shown = new ArrayList<>(); // the dialogs' tags, as they are added
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override public void onFragmentAttached(FragmentManager fm, Fragment f, android.content.Context context) { shown.add(f.getTag()); }
        }, true);
        ToolsCardView tools = shown(controller, TrackRecorderModuleFragment.class).requireView().findViewById(R.id.tools_card_view);
        tools.findViewByTag("START").performClick();
        for (int i = 0; i < 100 && tools.findViewByTag("PAUSE") == null; i++) TrackRecordingTest.idle(0);
        TrackRecordingTest.walk(System.currentTimeMillis(), 0, 10);
        tools.findViewByTag("STOP").performClick();
        shown(controller, EndTrackOverviewFragment.class).requireView().findViewById(R.id.button_left).performClick();
        EditTrackModuleFragment edit = shown(controller, EditTrackModuleFragment.class);
        androidx.fragment.app.DialogFragment prompt = null; // the editor first asks for the photos: the user closes that prompt
        for (int i = 0; i < 100 && prompt == null; i++, TrackRecordingTest.idle(100))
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
        for (int i = 0; i < 100 && (track == null || !track.findValuesAsText("town").contains("Lake valley")); i++, TrackRecordingTest.idle(100))
            track = json.readTree(http(base + "contents/" + tracks.get(0).path("id").asText(), token, null)).path("contents").path(0);
        assertTrue("no address of the lake valley in " + track, track.findValuesAsText("town").contains("Lake valley"));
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

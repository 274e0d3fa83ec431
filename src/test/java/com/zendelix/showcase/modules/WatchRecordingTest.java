package com.zendelix.showcase.modules;

import com.zendelix.showcase.framework.views.ToolsCardView;
import com.zendelix.wearcommunication.WearLink;
import com.zendelix.wearcommunication.payloads.StringPayload;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import static org.junit.Assert.*;
import static testing.Screens.await;

/** A signed-in user with the recorder open records from the watch: start, pause and stop sent over the watch link drive the recorder, and each is answered OK. */
@RunWith(RobolectricTestRunner.class)
public class WatchRecordingTest {
    private final List<String> replies = new ArrayList<>();

    @Test
    public void watchDrivesTheRecorder() throws Exception {
        var controller = TrackRecordingTest.openRecorder();
        ToolsCardView tools = await(controller, TrackRecorderModuleFragment.class).requireView().findViewById(R.id.tools_card_view);
        assertNotNull("not ready to start", tools.findViewByTag("START"));
        // the watch reads the recorder's data (which the app has the recorder service bound for), then sends its requests
        assertNotNull("the app registered nothing for the recorder", WearLink.read("track_recorder"));
        send("start", () -> tools.findViewByTag("PAUSE") != null);
        assertTrue(new String(WearLink.read("track_recorder"), StandardCharsets.UTF_8).contains("\"recording\":true"));
        // the watch's navigation model, first read while the recording runs, binds to the recorder and learns it is recording
        app.navigation4.WearNavigationModel navigation = new app.navigation4.WearNavigationModel();
        navigation.buildPayload(org.robolectric.RuntimeEnvironment.getApplication());
        for (int i = 0; i < 50 && navigation.getState() == null; i++) TrackRecordingTest.idle(100);
        assertEquals(tracking.LocationTracker.TrackingState.STARTED, navigation.getState());
        send("pause", () -> tools.findViewByTag("START") != null && tools.findViewByTag("STOP") != null);
        send("stop", () -> tools.findViewByTag("STOP") == null);
        assertEquals(List.of("OK", "OK", "OK"), replies);
    }

    /** The watch sends the command; the recorder shows the state it leads to. */
    private void send(String command, BooleanSupplier shown) throws InterruptedException {
        int before = replies.size();
        assertTrue(WearLink.send("track_recorder", command.getBytes(StandardCharsets.UTF_8), payload -> replies.add(((StringPayload) payload).getString())));
        for (int i = 0; i < 300 && (replies.size() == before || !shown.getAsBoolean()); i++) TrackRecordingTest.idle(100);
        assertTrue("the recorder does not follow " + command + " (answers " + replies + ")", shown.getAsBoolean());
    }
}

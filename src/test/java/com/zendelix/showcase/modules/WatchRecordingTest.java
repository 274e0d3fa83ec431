package com.zendelix.showcase.modules;

import app.navigation4.TrackRecorderHandler;
import com.zendelix.showcase.framework.views.ToolsCardView;
import com.zendelix.wearcommunication.DataPackage;
import com.zendelix.wearcommunication.payloads.StringPayload;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.*;
import static testing.Screens.await;

/** A signed-in user with the recorder open asks the watch to start recording: the phone answers OK and records. */
@RunWith(RobolectricTestRunner.class)
public class WatchRecordingTest {
    @Test
    public void watchStartsRecording() throws Exception {
        var controller = TrackRecordingTest.openRecorder();
        ToolsCardView tools = await(controller, TrackRecorderModuleFragment.class).requireView().findViewById(R.id.tools_card_view);
        assertNotNull("not ready to start", tools.findViewByTag("START"));
        // the watch link: it reads the recorder model once (which binds the recorder service), then hands over the watch's request
        TrackRecorderHandler handler = new TrackRecorderHandler();
        handler.buildPayload(RuntimeEnvironment.getApplication());
        List<String> replies = new ArrayList<>();
        handler.handleCommand(new DataPackage("start".getBytes(java.nio.charset.StandardCharsets.UTF_8)), RuntimeEnvironment.getApplication(),
                (request, payload) -> replies.add(((StringPayload) payload).getString()));
        for (int i = 0; i < 100 && (replies.isEmpty() || tools.findViewByTag("PAUSE") == null); i++) TrackRecordingTest.idle(100);
        assertEquals(List.of("OK"), replies);
        assertNotNull("the recorder does not record", tools.findViewByTag("PAUSE"));
        assertTrue(new String(handler.buildPayload(RuntimeEnvironment.getApplication())).contains("\"recording\":true"));
    }
}

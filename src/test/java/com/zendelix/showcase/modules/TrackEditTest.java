package com.zendelix.showcase.modules;

import static testing.ReplacementServer.http;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.framework.views.rangebar.RangeBar;
import com.zendelix.showcase.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user (explorer) opens a recorded track of their own (1502 on the server, not published) and edits it from its page. */
@RunWith(RobolectricTestRunner.class)
public class TrackEditTest {
    private static String token;

    /** The track's page shows a dash for the highest point the track has none of, and its chart's cursor a height and distance within the axes; the editor's publish switch publishes the track. */
    @Test
    public void publishedFromTheEditor() throws Exception {
        int port = testing.ReplacementServer.start();
        ActivityController<MainActivity> controller = testing.Screens.signedIn("explorer", "explorer1234", "showcase-app://ooi/1502");
        View page = testing.Screens.await(controller, OoiDetailsFragment.class).requireView();
        TextView highest = page.findViewById(R.id.track_statistics_highest_point);
        for (int i = 0; i < 150 && !highest.isShown(); i++) idle();
        assertEquals(controller.get().getString(com.zendelix.navigation.R.string.text_dash), highest.getText().toString());
        List<String> chart = drawn(page.findViewById(R.id.track_statistics_elevation_profile));
        int zero = 0; while (!chart.get(zero).endsWith("mi")) zero++;
        String[] cursor = chart.get(chart.size() - 1).split(" / "); // 10 % along the track
        double height = number(cursor[0]), miles = cursor[1].endsWith("ft") ? number(cursor[1]) / 5280 : number(cursor[1]);
        assertTrue("the chart's cursor reads " + chart, height >= number(chart.get(zero - 1)) && height <= number(chart.get(0)) && miles < number(chart.get(zero + 1)));
        EditTrackModuleFragment editor = edit(controller);
        Switch publish = editor.requireView().findViewById(R.id.switch_publish);
        assertTrue("no publish switch", publish.isShown() && publish.isEnabled() && !publish.isChecked());
        publish.performClick();
        View save = editor.requireView().findViewById(R.id.button_left);
        for (int i = 0; i < 30 && !save.isEnabled(); i++) idle();
        save.performClick();
        String workflow = "";
        for (int i = 0; i < 200 && !workflow.equals("published"); i++, idle()) workflow = track(port).path("meta").path("workflow").asText();
        assertTrue("the server's track is " + workflow, workflow.equals("published"));
    }

    /** "Crop track" opens the crop screen; the end pulled back to 70 % (the 4th of the 5 legs' ends), the start then to 40 % (the 2nd) and the crop confirmed, the server has the track cropped there (minutes 6 to 12, about 400 of its 1000 m), with its minutes, which the editor's and the page's figures strips show. */
    @Test
    public void croppedFromTheEditor() throws Exception {
        int port = testing.ReplacementServer.start();
        ActivityController<MainActivity> controller = testing.Screens.signedIn("explorer", "explorer1234", "showcase-app://ooi/1502");
        EditTrackModuleFragment editor = edit(controller);
        TrackCropFragment crop = testing.Screens.opened(controller, () -> editor.requireView().findViewById(R.id.static_map_button_edit).performClick(), TrackCropFragment.class);
        View button = crop.requireView().findViewById(R.id.crop_track_button);
        for (int i = 0; i < 300 && !button.isShown(); i++) idle();
        RangeBar bar = crop.requireView().findViewById(R.id.crop_track_range);
        drag(bar, bar.getWidth() - bar.getPaddingRight() - bar.getThumbRadius(), bar.getWidth() * 0.7f);
        drag(bar, bar.getPaddingLeft() + bar.getThumbRadius(), bar.getWidth() * 0.4f);
        for (int i = 0; i < 30 && !button.isEnabled(); i++) idle();
        button.performClick();
        JsonNode summary = null;
        for (int i = 0; i < 200 && (summary == null || !summary.has("cutStartTime")); i++, idle()) summary = track(port).path("path").path("meta").path("summary");
        assertTrue("the server's track is not cropped: " + summary, summary.path("cutStartTime").asLong() > 0);
        assertEquals("the server's kept part: " + summary, "360000-720000 ms, 400 m", summary.path("cutStartTime").asLong() + "-" + summary.path("cutEndTime").asLong() + " ms, " + Math.round(summary.path("length").asDouble() / 100) * 100 + " m");
        double minutes = track(port).path("metrics").path("duration").path("minimal").asDouble();
        assertTrue("the cropped 15-minute track lasts " + minutes + " min", minutes > 1 && minutes < 15);
        String shown = (int) minutes + "\u00a0min";
        assertEquals("the editor's strip", shown, clock(editor, shown));
        testing.Screens.backKey(controller);
        assertEquals("the page's strip", shown, clock(testing.Screens.await(controller, OoiDetailsFragment.class, shown), shown));
    }

    /** A finger put on the bar at x and moved to toX. */
    private static void drag(RangeBar bar, float x, float toX) {
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** The editor that the track page's "Edit" opens, once the track is loaded and known as the user's. */
    private static EditTrackModuleFragment edit(ActivityController<MainActivity> controller) throws Exception {
        Toolbar toolbar = testing.Screens.await(controller, OoiDetailsFragment.class).requireView().findViewById(R.id.toolbar); MenuItem item = null;
        for (int i = 0; i < 150 && (item == null || !item.isVisible()); i++, idle()) item = toolbar.getMenu().findItem(R.id.ooi_menu_edit);
        assertTrue("no edit item", item != null && item.isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.ooi_menu_edit, 0);
        return testing.Screens.await(controller, EditTrackModuleFragment.class, "Crop track");
    }

    /** Track 1502 as the server has it. */
    private static JsonNode track(int port) throws Exception {
        if (token == null) token = testing.ReplacementServer.token("explorer", "explorer1234");
        return new ObjectMapper().readTree(http("http://127.0.0.1:" + port + "/api/v2/contents/1502", token, null)).path("contents").path(0);
    }

    /** The duration that the screen's figures strip reads, once it reads the expected one (or after 3 s). */
    private static String clock(androidx.fragment.app.Fragment screen, String expected) throws InterruptedException {
        TextView clock = screen.requireView().findViewById(R.id.elevation_clock_text);
        for (int i = 0; i < 30 && !clock.getText().toString().equals(expected); i++) idle();
        return clock.getText().toString();
    }

    /** The texts that a chart draws: its heights (the first in ft), its distances from "0 mi" on, and last the cursor's "height / distance". */
    private static List<String> drawn(View chart) {
        List<String> texts = new ArrayList<>();
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
        });
        return texts;
    }

    private static double number(String text) { return Double.parseDouble(text.replaceAll("[^0-9.]", "")); }

    private static void idle() throws InterruptedException { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
}

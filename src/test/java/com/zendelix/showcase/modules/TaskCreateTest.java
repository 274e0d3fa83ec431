/*
 * Creates a task for the facility opened from ooi 2004 while signed in as demo, then confirms it
 * on the replacement server. The detail page's "Tasks and inspections" leads to a screen whose add
 * button opens a speed dial; "New task" opens the task editor. The text is entered before the
 * title, with pauses between them. The test then waits for Save to enable and taps it. Finally it
 * polls the server's task list until one task's content holds the unique title.
 */
package com.zendelix.showcase.modules;

import static org.robolectric.Shadows.shadowOf;
import static testing.ReplacementServer.http;
import android.os.Looper;
import android.view.View;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.framework.views.FloatingLabelLayout;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.SpeedDialFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A signed-in user opens a facility's tasks and inspections, adds a new task with a title and a text; it reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class TaskCreateTest {

    @Test
    public void newTaskOnFacilityReachesTheServer() throws Exception {
        int port = testing.ReplacementServer.start();
        // The link opens ooi 2004 right after sign-in; its detail page must show both its name and
        // the tasks entry before the click.
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", "showcase-app://ooi/2004");
        testing.Screens.click(testing.Screens.await(controller, OoiDetailsFragment.class, "Signpost at the mill", "Tasks and inspections").requireView(), "Tasks and inspections");
        View fab = testing.Screens.await(controller, CommentsAndTasksFragment.class).requireView().findViewById(R.id.fab_add);
        // The add button may be hidden at first, so this waits up to 50 passes for it to become
        // visible before clicking.
        for (int i = 0; i < 50 && fab.getVisibility() != View.VISIBLE; i++) idle(1);
        fab.performClick();
        testing.Screens.click(testing.Screens.await(controller, SpeedDialFragment.class, "New task").requireView(), "New task");
        TaskEditFragment editor = testing.Screens.await(controller, TaskEditFragment.class);
        // last keeps the most recent content fetched from the server, so a failure message shows
        // what was found instead of the task.
        String title = "Repaint signpost " + System.nanoTime(), last = "";
        idle(10); // watchers attach once the task loads; text first: its changes drop a title change waiting for the pause
        ((FloatingLabelLayout) editor.requireView().findViewById(R.id.edit_text_task)).getEditText().setText("The paint peels off the arms."); idle(10);
        ((FloatingLabelLayout) editor.requireView().findViewById(R.id.edit_title)).getEditText().setText(title);
        View save = editor.requireView().findViewById(R.id.button_left);
        // Save stays disabled until the editor accepts the input; up to 30 passes are given before
        // the click.
        for (int i = 0; i < 30 && !save.isEnabled(); i++) idle(1);
        save.performClick();
        ObjectMapper json = new ObjectMapper(); String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        // Each pass lists the user's task ids and fetches each one, returning when a raw response
        // body contains the title. There are 200 passes of idle(1), about 20 s in all.
        for (int i = 0; i < 200; i++, idle(1))
            for (JsonNode id : json.readTree(http(base + "sync/user/content?type=task", token, null)).path("contents"))
                if ((last = http(base + "contents/" + id.path("id").asText(), token, null)).contains(title)) return;
        throw new AssertionError("no task titled " + title + " on the server: " + last);
    }

    /**
     * idle(n) runs n rounds of a main looper idle plus 100 ms of sleep, so idle(10) gives roughly
     * one second.
     */
    private static void idle(int times) throws InterruptedException { for (int i = 0; i < times; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); } }
}

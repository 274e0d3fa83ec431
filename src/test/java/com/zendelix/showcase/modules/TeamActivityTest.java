/*
 * Exercises the team activity editor reached from tour 1001's page while signed in as demo. The
 * shared editor helper waits for the tour's menu item to become visible and taps it. Both tests
 * start from that editor. One picks a duration from a list, returns with Back, and saves without a
 * date to get the future-date dialog. The other drives the date and time pickers through their
 * callbacks and sets a unique meeting point. It then polls the server for that activity and finds
 * it under My page's team activities.
 */
package com.zendelix.showcase.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.ReplacementServer.http;

import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TimePicker;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.dialog.DatePickerFragment;
import app.dialog.TimePickerFragment;
import app.teams.DurationListFragment;
import app.weather.TeamActivitiesFragment;
import testing.Screens;

/** Signed in as demo, on the page of tour 1001 (published): a team activity on the tour. */
@RunWith(RobolectricTestRunner.class)
public class TeamActivityTest {

    /** The tour's menu offers Team activity, which opens the editor; a duration picked shows in its row; saving without a date asks for one in the future. */
    @Test
    public void tourMenuOpensTheEditorThatAsksForADate() throws Exception {
        ActivityController<MainActivity> controller = Screens.signedIn("demo", "demo1234", "showcase-app://ooi/1001");
        TeamActivityEditFragment opened = editor(controller);
        // Screens.opened runs the click and waits for the duration list, which replaces the editor
        // until Back is pressed.
        Screens.opened(controller, () -> opened.requireView().findViewById(R.id.duration).performClick(), DurationListFragment.class);
        Screens.click(Screens.await(controller, DurationListFragment.class, "Half a day").requireView(), "Half a day");
        // Back returns from the duration list to the editor, which must then show the picked
        // duration in its row.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        TeamActivityEditFragment editor = Screens.await(controller, TeamActivityEditFragment.class, "|Duration|Half a day|");
        // Saving with no date set must raise a dialog; its texts are read from the latest dialog's
        // decor view.
        editor.requireView().findViewById(R.id.button_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Please choose a date and time in the future."));
    }

    /** The date control, shown as "Date", tapped: with tomorrow's date the activity reaches the server, and My page → Team activities lists it under "Created by me". */
    @Test
    public void createdActivityReachesTheServerAndIsListed() throws Exception {
        ActivityController<MainActivity> controller = Screens.signedIn("demo", "demo1234", "showcase-app://ooi/1001");
        TeamActivityEditFragment editor = editor(controller);
        android.widget.TextView dateControl = editor.requireView().findViewById(R.id.date);
        assertEquals("the date control shows no word to tap", "Date", String.valueOf(dateControl.getHint()));
        dateControl.performClick();
        // The click above already opened the date picker, so the action passed here is empty and
        // the call only waits for the fragment.
        DatePickerFragment date = Screens.opened(controller, () -> { }, DatePickerFragment.class);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // onDateSet is called directly with tomorrow's values, skipping the dialog's own buttons.
        // Calendar.MONTH is zero-based, as the callback expects. Adding one day to 31 December
        // gives 1 January of the next year, so the year rolls over too.
        date.onDateSet(((DatePickerDialog) date.getDialog()).getDatePicker(), tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // The time picker follows the date choice; 10:00 on the next day always lies in the
        // future.
        TimePickerFragment time = Screens.opened(controller, () -> { }, TimePickerFragment.class);
        time.onTimeSet(new TimePicker(controller.get()), 10, 0);
        // The nanoTime suffix makes the meeting point unique, so only this run's activity can
        // match on the server.
        String meeting = "Car park " + System.nanoTime();
        ((android.widget.EditText) editor.requireView().findViewById(R.id.meeting_point)).setText(meeting);
        editor.requireView().findViewById(R.id.button_left).performClick();

        ObjectMapper json = new ObjectMapper();
        // start() supplies the port for the HTTP checks below.
        String base = "http://127.0.0.1:" + testing.ReplacementServer.start() + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        boolean saved = false;
        // saved |= keeps the flag true once any activity body contains the meeting point; the
        // outer loop stops after that pass, or after 200 passes.
        for (int i = 0; i < 200 && !saved; i++, idle())
            for (JsonNode id : json.readTree(http(base + "sync/user/content?type=teamactivity", token, null)).path("contents"))
                saved |= http(base + "contents/" + id.path("id").asText(), token, null).contains(meeting);
        assertTrue("the server holds no team activity meeting at " + meeting, saved);

        // Selecting the bottom bar's community item opens My page, where the team activities entry
        // is tapped.
        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        MyPageFragment myPage = Screens.await(controller, MyPageFragment.class, "Team activities");
        Screens.opened(controller, () -> Screens.click(myPage.requireView(), "Team activities"), TeamActivitiesFragment.class);
        Screens.await(controller, TeamActivitiesFragment.class, "Created by me", "Ridge walk above the lake");
    }

    /** The tour page's menu item Team activity, once shown, tapped: the editor. */
    private static TeamActivityEditFragment editor(ActivityController<MainActivity> controller) throws InterruptedException {
        Toolbar toolbar = Screens.await(controller, OoiDetailsFragment.class, "Ridge walk above the lake").requireView().findViewById(R.id.toolbar);
        MenuItem item = null;
        // The menu item becomes visible only after the page has loaded, so up to 150 passes, about
        // 15 s, are given before asserting.
        for (int i = 0; i < 150 && (item == null || !item.isVisible()); i++, idle()) item = toolbar.getMenu().findItem(R.id.ooi_menu_team_activity);
        assertTrue("no team activity item", item != null && item.isVisible());
        return Screens.opened(controller, () -> toolbar.getMenu().performIdentifierAction(R.id.ooi_menu_team_activity, 0), TeamActivityEditFragment.class);
    }

    /**
     * Runs what is queued on the main looper, then sleeps 100 ms of real time so server calls on
     * other threads can finish.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

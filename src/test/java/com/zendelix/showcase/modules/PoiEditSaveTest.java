/*
 * Drives the POI editor end to end against the replacement server, starting signed in as demo with
 * no start link. The toolbar's create-POI item opens a category picker; the last row is picked and
 * applied, then the editor's view model must carry that category. On the map step a long tap is
 * sent straight to the MapFragment handler, and Save must give the POI a point. A unique title
 * enables the editor's Save. After that click, the server's sync list is polled until a POI with
 * that title appears. Every wait is a bounded loop of idle(), so a step that never happens fails
 * on its assertion instead of hanging.
 */
package com.zendelix.showcase.modules;

import static testing.ReplacementServer.http;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.framework.views.FloatingLabelLayout;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.map.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.menu.OoiNavigator;
import app.picker.CategoryPickerFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user creates a POI from the toolbar: a category from the POI tree, a point long-tapped on the map, a title; it syncs to the server. */
@RunWith(RobolectricTestRunner.class)
public class PoiEditSaveTest {

    @Test
    public void newPoiWithCategoryPointAndTitleReachesTheServer() throws Exception {
        // The null third argument means no link is opened after sign-in, so the test starts from
        // the main screen.
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", null);
        ToolbarFragment screen = testing.Screens.find(controller.get().getSupportFragmentManager(), ToolbarFragment.class);
        // handleMenuItem returns true only when it handled the item, so a false here means the
        // create-POI entry did nothing.
        assertTrue(OoiNavigator.handleMenuItem(screen, new RoboMenuItem(R.id.item_create_poi)));
        // the editor asks for a category first: the user taps one and takes it
        CategoryPickerFragment picker = testing.Screens.await(controller, CategoryPickerFragment.class, "Apply");
        ViewGroup rows = null;
        // Polls up to 300 passes of about 100 ms each, digging fragment_container → first child →
        // first child, until that group has rows; the rows are built after the picker shows, so
        // reading them at once could find none.
        for (int i = 0; i < 300 && (rows == null || rows.getChildCount() == 0); i++, idle()) rows = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.requireView().findViewById(R.id.fragment_container)).getChildAt(0)).getChildAt(0);
        // The last row is taken so the test does not depend on a category title; its text is read
        // before the click for the later checks.
        RadioButton category = (RadioButton) rows.getChildAt(rows.getChildCount() - 1);
        String categoryTitle = category.getText().toString();
        category.performClick();
        picker.requireView().findViewById(R.id.category_picker_assume).performClick();
        EditPoiModuleFragment editor = testing.Screens.find(controller.get().getSupportFragmentManager(), EditPoiModuleFragment.class);
        // The category reaches the editor's view model after the picker closes, so this waits up
        // to 50 passes for the titles to match before asserting.
        for (int i = 0; i < 50 && !categoryTitle.equals(editor.getViewModel().getOoi().getValue().getCategory().getTitle()); i++) idle();
        // the new POI now carries the picked category; the map step follows: a long tap places the point, Save takes it
        assertEquals(categoryTitle, editor.getViewModel().getOoi().getValue().getCategory().getTitle());
        GeometryPickerFragment map = null;
        // Waits up to 300 passes for the geometry step to exist and have a view, since Save is
        // looked up in that view.
        for (int i = 0; i < 300 && (map == null || map.getView() == null); i++, idle()) map = testing.Screens.find(controller.get().getSupportFragmentManager(), GeometryPickerFragment.class);
        assertTrue("no map step", map != null && map.getView() != null);
        // The long-tap handler is called directly with a fixed coordinate, standing in for a touch
        // gesture; the first argument is passed as null.
        testing.Screens.find(controller.get().getSupportFragmentManager(), MapFragment.class).onMapLongTap(null, new LatLng(51.95, 9.45));
        testing.Screens.click(map.requireView(), "Save");
        for (int i = 0; i < 50 && editor.getViewModel().getOoi().getValue().getPoint() == null; i++) idle();
        assertTrue("no point", editor.getViewModel().getOoi().getValue().getPoint() != null);
        Button save = editor.requireView().findViewById(R.id.button_left);
        // The nanoTime suffix makes the title unique, so a POI left on the server by an earlier
        // run cannot satisfy the final search.
        String title = "Bench at the ridge " + System.nanoTime();
        ((FloatingLabelLayout) editor.requireView().findViewById(R.id.edit_title)).getEditText().setText(title);
        for (int i = 0; i < 30 && !save.isEnabled(); i++) idle();
        // After the enable wait, one more pass and a visibility check make sure the editor is
        // still on screen before Save is tapped.
        idle(); assertTrue("the picker closed the editor", save.isShown());
        save.performClick();
        // the POI reaches the server with its title
        ObjectMapper json = new ObjectMapper();
        // start() yields the port the server listens on, which is all the HTTP calls below need.
        String base = "http://127.0.0.1:" + testing.ReplacementServer.start() + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        // Each pass lists the user's POI ids, fetches every one, and returns on the first whose
        // title equals ours. With 200 passes of about 100 ms, the server gets roughly 20 s to
        // receive the sync.
        for (int i = 0; i < 200; i++, idle()) {
            for (JsonNode id : json.readTree(http(base + "sync/user/content?type=poi", token, null)).path("contents"))
                for (JsonNode poi : json.readTree(http(base + "contents/" + id.path("id").asText(), token, null)).path("contents"))
                    if (title.equals(poi.path("title").asText())) return;
        }
        throw new AssertionError("no POI titled " + title + " on the server");
    }


    /**
     * Runs everything queued on the paused main looper, then sleeps 100 ms of real time so work on
     * other threads, such as HTTP calls, can move on.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

package app.avalanche;

import static testing.ReplacementServer.http;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import app.search.SuggestFragment;
import app.viewmodel.MapContentViewModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.map.MapFragment;
import com.zendelix.showcase.modules.EditConditionModuleFragment;
import com.zendelix.showcase.modules.GeometryPickerFragment;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user adds a condition to a POI from its detail page: a point on the map (back asks before dropping it), a text; it syncs to the server. */
@RunWith(RobolectricTestRunner.class)
public class ConditionCreateTest {

    @Test
    public void newConditionOnPoiReachesTheServer() throws Exception {
        int port = testing.ReplacementServer.start();
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", "showcase-app://ooi/2001");
        // the detail page offers "new condition" once the POI is loaded and the user is known
        Toolbar toolbar = testing.Screens.await(controller, OoiDetailsFragment.class).requireView().findViewById(R.id.toolbar); MenuItem item = null;
        for (int i = 0; i < 300 && (item == null || !item.isVisible()); i++, idle()) item = toolbar.getMenu().findItem(R.id.ooi_menu_condition);
        assertTrue("no new-condition item", item != null && item.isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.ooi_menu_condition, 0);
        // the editor opens on the map step: a long tap places the condition, Save takes it
        GeometryPickerFragment map = null;
        for (int i = 0; i < 300 && (map == null || map.getView() == null); i++, idle()) map = testing.Screens.find(controller.get().getSupportFragmentManager(), GeometryPickerFragment.class);
        assertTrue("no map step", map != null && map.getView() != null);
        // with the picker open the screen has settled: the main map and the editor's own map observe the selection once each, however often it was laid out anew
        java.lang.reflect.Field observers = androidx.lifecycle.LiveData.class.getDeclaredField("mObservers"); observers.setAccessible(true);
        int cameraObservers = ((androidx.arch.core.internal.SafeIterableMap<?, ?>) observers.get(new ViewModelProvider(controller.get()).get(MapContentViewModel.class).getCompassReading())).size();
        assertTrue("camera observers: " + cameraObservers, cameraObservers <= 2);
        testing.Screens.find(controller.get().getSupportFragmentManager(), MapFragment.class).onMapLongTap(null, new LatLng(51.95, 9.45));
        // back now asks whether to keep the point; Cancel stays on the map, whose Save takes it
        idle(); testing.Screens.backKey(controller);
        android.view.View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(testing.Screens.texts(dialog), testing.Screens.texts(dialog).contains("You have unsaved changes."));
        testing.Screens.click(dialog, "Cancel");
        testing.Screens.click(map.requireView(), "Save");
        EditConditionModuleFragment editor = testing.Screens.find(controller.get().getSupportFragmentManager(), EditConditionModuleFragment.class);
        for (int i = 0; i < 50 && editor.getViewModel().getOoi().getValue().getPoint() == null; i++) idle();
        String text = "Path muddy after rain " + System.nanoTime(); ((EditText) editor.requireView().findViewById(R.id.edit_text_condition_text)).setText(text);
        android.view.View save = editor.requireView().findViewById(R.id.button_left);
        for (int i = 0; i < 30 && !save.isEnabled(); i++) idle();
        idle(); assertTrue("the picker closed the editor", save.isShown());
        save.performClick();
        // the condition reaches the server with its text
        ObjectMapper json = new ObjectMapper(); String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        for (int i = 0; i < 200; i++, idle()) {
            for (JsonNode id : json.readTree(http(base + "sync/user/content?type=condition", token, null)).path("contents"))
                for (JsonNode condition : json.readTree(http(base + "contents/" + id.path("id").asText(), token, null)).path("contents"))
                    if (condition.toString().contains(text)) return;
        }
        throw new AssertionError("no condition saying " + text + " on the server");
    }

    @Test
    public void backWithSearchSuggestionsOpenClosesOnlyThem() throws Exception {
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", "showcase-app://ooi/2001");
        try { // the screen's maps observe the shared selection until the user leaves, whatever the outcome
            Toolbar toolbar = testing.Screens.await(controller, OoiDetailsFragment.class).requireView().findViewById(R.id.toolbar); MenuItem item = null;
            for (int i = 0; i < 300 && (item == null || !item.isVisible()); i++, idle()) item = toolbar.getMenu().findItem(R.id.ooi_menu_condition);
            toolbar.getMenu().performIdentifierAction(R.id.ooi_menu_condition, 0);
            GeometryPickerFragment map = null;
            for (int i = 0; i < 300 && (map == null || map.getView() == null); i++, idle()) map = testing.Screens.find(controller.get().getSupportFragmentManager(), GeometryPickerFragment.class);
            assertTrue("no map step", map != null && map.getView() != null);
            testing.Screens.find(controller.get().getSupportFragmentManager(), MapFragment.class).onMapLongTap(null, new LatLng(51.95, 9.45));
            // the user taps the picker's search field: its suggestions open; back closes them and nothing else
            idle(); ((EditText) map.requireView().findViewById(R.id.search_text)).requestFocus(); idle();
            SuggestFragment suggestions = testing.Screens.find(map.getChildFragmentManager(), SuggestFragment.class);
            assertTrue("no suggestions", suggestions != null && !suggestions.isHidden());
            testing.Screens.backKey(controller); idle();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue("back asked to discard: " + (dialog == null ? "" : testing.Screens.texts(dialog.getWindow().getDecorView())), dialog == null || !dialog.isShowing());
            assertTrue("suggestions still open", suggestions.isHidden());
            // the picker is still on screen, offering Save for the point, and has reported nothing to the editor
            assertTrue("the picker closed", map.isAdded() && testing.Screens.shown(map.requireView(), "Save") != null);
            EditConditionModuleFragment editor = testing.Screens.find(controller.get().getSupportFragmentManager(), EditConditionModuleFragment.class);
            assertTrue("the picker reported", editor.getViewModel().getOoi().getValue().getPoint() == null);
        } finally { controller.pause().stop().destroy(); }
    }


    private static void idle() throws InterruptedException { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
}

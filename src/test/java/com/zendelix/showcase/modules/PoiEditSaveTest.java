package com.zendelix.showcase.modules;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.map.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.menu.OoiNavigator;
import app.picker.CategoryPickerFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user creates a POI from the toolbar: picks a category, a point on the map and types a title; it reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PoiEditSaveTest {

    @Test
    public void createdPoiReachesTheServer() throws Exception {
        int port = testing.ReplacementServer.start();
        testing.StartupProviders.start();
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("demo", "demo1234").sync();
        RepositoryManager.instance(RuntimeEnvironment.getApplication()).requestCommunitySync();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 100 && app.livedata.UserDataSource.FACTORY.getInstance(RuntimeEnvironment.getApplication()).getValue() == null; i++) idle();
        ToolbarFragment screen = testing.Screens.find(controller.get().getSupportFragmentManager(), ToolbarFragment.class);
        assertTrue(OoiNavigator.handleMenuItem(screen, new RoboMenuItem(R.id.item_create_poi)));
        // the editor asks for a category first: the user taps one and takes it
        CategoryPickerFragment picker = testing.Screens.await(controller, CategoryPickerFragment.class);
        ViewGroup rows = null;
        for (int i = 0; i < 100 && (rows == null || rows.getChildCount() == 0); i++, idle()) rows = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.requireView().findViewById(R.id.fragment_container)).getChildAt(0)).getChildAt(0);
        System.out.println("PICKER " + testing.Screens.texts(picker.requireView()));
        RadioButton category = (RadioButton) rows.getChildAt(rows.getChildCount() - 1);
        String categoryTitle = category.getText().toString();
        category.performClick();
        picker.requireView().findViewById(R.id.category_picker_assume).performClick();
        // then a point: a long tap on the picker's map and Save
        GeometryPickerFragment geometry = testing.Screens.await(controller, GeometryPickerFragment.class);
        MapFragment map = testing.Screens.find(geometry.getChildFragmentManager(), MapFragment.class);
        if (map == null) map = testing.Screens.find(controller.get().getSupportFragmentManager(), MapFragment.class);
        map.onMapLongTap(null, new LatLng(51.9, 9.3));
        idle();
        View pickPoint = geometry.requireView().findViewById(R.id.button_save);
        for (int i = 0; i < 100 && !pickPoint.isEnabled(); i++) idle();
        pickPoint.performClick();
        EditPoiModuleFragment editor = testing.Screens.await(controller, EditPoiModuleFragment.class, categoryTitle);
        View save = editor.requireView().findViewById(R.id.button_left);
        System.out.println("EDITOR " + testing.Screens.texts(editor.requireView()));
        assertFalse("saving without a title", save.isEnabled());
        ((com.zendelix.framework.views.FloatingLabelLayout) editor.requireView().findViewById(R.id.edit_title)).getEditText().setText("Quelle am Hang");
        for (int i = 0; i < 30 && !save.isEnabled(); i++) idle();
        save.performClick();
        ObjectMapper json = new ObjectMapper();
        String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = json.readTree(http(base + "community/login", null, "{\"username\":\"demo\",\"password\":\"demo1234\"}")).path("data").path("token").asText();
        for (int i = 0; i < 200; i++, idle()) {
            for (JsonNode id : json.readTree(http(base + "sync/user/content?type=poi", token, null)).path("contents")) {
                for (JsonNode poi : json.readTree(http(base + "contents/" + id.path("id").asText(), token, null)).path("contents")) {
                    if (poi.path("title").asText().equals("Quelle am Hang")) return;
                }
            }
        }
        throw new AssertionError("the server holds no POI titled as typed");
    }

    private static String http(String url, String token, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (java.io.InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

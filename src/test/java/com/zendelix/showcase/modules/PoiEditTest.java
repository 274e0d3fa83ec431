package com.zendelix.showcase.modules;

import static testing.ReplacementServer.http;

import android.os.Looper;
import android.view.MenuItem;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.framework.views.FloatingLabelLayout;
import com.zendelix.showcase.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user (explorer) opens a POI of their own (2003 on the server), edits its title from the detail page and saves; the server has the new title. */
@RunWith(RobolectricTestRunner.class)
public class PoiEditTest {

    @Test
    public void editedTitleOfOwnPoiReachesTheServer() throws Exception {
        int port = testing.ReplacementServer.start();
        ActivityController<MainActivity> controller = testing.Screens.signedIn("explorer", "explorer1234", "showcase-app://ooi/2003");
        // the detail page of the user's own POI offers "Edit" once the POI is loaded and known as the user's
        Toolbar toolbar = testing.Screens.await(controller, OoiDetailsFragment.class).requireView().findViewById(R.id.toolbar); MenuItem item = null;
        for (int i = 0; i < 150 && (item == null || !item.isVisible()); i++, idle()) item = toolbar.getMenu().findItem(R.id.ooi_menu_edit);
        assertTrue("no edit item", item != null && item.isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.ooi_menu_edit, 0);
        // the editor shows the POI's title; the user replaces it and saves
        EditPoiModuleFragment editor = testing.Screens.await(controller, EditPoiModuleFragment.class, "Picnic table by the quarry");
        String title = "Picnic table below the quarry " + System.nanoTime();
        ((FloatingLabelLayout) editor.requireView().findViewById(R.id.edit_title)).getEditText().setText(title);
        android.view.View save = editor.requireView().findViewById(R.id.button_left);
        for (int i = 0; i < 30 && !save.isEnabled(); i++) idle();
        save.performClick();
        // the server's POI 2003 carries the new title
        ObjectMapper json = new ObjectMapper(); String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("explorer", "explorer1234");
        String shown = "";
        for (int i = 0; i < 200 && !shown.equals(title); i++, idle())
            shown = json.readTree(http(base + "contents/2003", token, null)).path("contents").path(0).path("title").asText();
        assertTrue("server title is " + shown, shown.equals(title));
    }

    private static void idle() throws InterruptedException { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
}

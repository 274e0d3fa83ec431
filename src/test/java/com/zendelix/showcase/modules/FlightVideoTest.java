package com.zendelix.showcase.modules;

import android.os.Looper;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import app.music.MusicSelectionFragment;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.showcase.MainActivity;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.ReplacementServer.http;

/** A Pro+ member asks for a flight video of a tour from its detail page with music chosen from the list: the request with that music is listed on the server, and the tour's page tells that the video is being made. */
@RunWith(RobolectricTestRunner.class)
public class FlightVideoTest {
    @Test
    public void flightVideoOfATourIsRequested() throws Exception {
        int port = testing.ReplacementServer.start();
        testing.ReplacementServer.membership("plus", "{\"title\":\"Pro+\",\"level\":2,\"isProUser\":true,\"isProPlusUser\":true}"); // Paul bought Pro+
        testing.Screens.online();
        ActivityController<MainActivity> controller = testing.Screens.signedIn("plus", "plus1234", "showcase-app://ooi/1001");
        OoiDetailsFragment tour = testing.Screens.await(controller, OoiDetailsFragment.class, "Ridge walk above the lake");
        ((Toolbar) tour.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ooi_menu_flight_video_creation, 0);
        // a Pro+ member chooses the music from the server's list
        testing.Screens.await(controller, VideoCreationFragment.class).requireView().findViewById(R.id.music_selection).performClick();
        View list = testing.Screens.await(controller, MusicSelectionFragment.class, "Valley Morning", "Summit Drums", "Lake Breeze").requireView();
        RecyclerView tracks = list.findViewById(R.id.recycler_view);
        for (int i = 0; i < tracks.getChildCount(); i++) if (testing.Screens.texts(tracks.getChildAt(i)).contains("Summit Drums")) tracks.getChildAt(i).performClick();
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        testing.Screens.await(controller, VideoCreationFragment.class, "Summit Drums").requireView().findViewById(R.id.button_create).performClick();
        ObjectMapper json = new ObjectMapper(); String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("plus", "plus1234");
        JsonNode videos = json.createArrayNode();
        for (int i = 0; i < 300 && videos.isEmpty(); i++, idle()) videos = json.readTree(http(base + "flightvideo", token, null));
        assertEquals("one video of the tour", "[1001]", videos.findValuesAsText("ooiId").toString());
        assertEquals("summit_drums", videos.get(0).path("audio").asText());
        // back on the tour's page the member is told that the video is being made
        String told = "";
        for (int i = 0; i < 300 && !told.contains("Your video is being created"); i++, idle()) {
            app.dialog.AlertDialogFragment dialog = testing.Screens.find(tour.getChildFragmentManager(), app.dialog.AlertDialogFragment.class);
            told = dialog == null || dialog.getDialog() == null ? "" : testing.Screens.texts(dialog.getDialog().getWindow().getDecorView());
        }
        assertTrue(told, told.contains("Your video is being created") && told.contains("You will receive an email"));
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

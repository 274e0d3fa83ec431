package app.weather;

import static org.robolectric.Shadows.shadowOf;
import static testing.ReplacementServer.http;
import static testing.Screens.await;

import android.os.Looper;
import androidx.appcompat.widget.Toolbar;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.framework.views.FloatingLabelLayout;
import com.zendelix.showcase.modules.BasketEditFragment;
import com.zendelix.showcase.modules.MyPageFragment;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testing.Screens;

/** A list's page shows its entries; an own list opens from My page → Lists, and its editor renames it and then removes an entry, and both changes reach the server. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Test
    public void anotherUsersListShowsItsEntries() throws Exception {
        ActivityController<MainActivity> controller = Screens.signedIn("friend", "friend1234", "showcase-app://ooi/4001");
        await(controller, OoiDetailsFragment.class, "Lake weekend", "Two days around the lake.", "Ridge walk above the lake", "Lake viewpoint", "Ridge hut");
    }

    @Test
    public void ownListIsOpenedFromMyPageRenamedAndLosesAnEntry() throws Exception {
        int port = testing.ReplacementServer.start();
        testing.ReplacementServer.membership("member", "{\"title\":\"Pro\",\"level\":1,\"isProUser\":true}"); // Mia bought Pro
        ActivityController<MainActivity> controller = Screens.signedIn("member", "member1234", "showcase-app://ooi/2001");
        app.avalanche.NewListBookmarkTest.bookmarkIntoNewList(controller, "Castles to visit");

        // My page → Lists lists the new list; its page shows the bookmarked place
        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        await(controller, MyPageFragment.class).requireView().findViewById(R.id.layout_collections).performClick();
        Screens.click(await(controller, MyListsFragment.class, "Castles to visit").requireView(), "Castles to visit");
        OoiDetailsFragment page = await(controller, OoiDetailsFragment.class, "Castles to visit", "Old chapel on the ridge");

        // its menu's Edit opens the list editor: a new title typed, then the entry removed, both saved
        ((Toolbar) page.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ooi_menu_edit, 0);
        BasketEditFragment edit = await(controller, BasketEditFragment.class, "Old chapel on the ridge");
        ((FloatingLabelLayout) edit.requireView().findViewById(R.id.edit_title)).getEditText().setText("Chapels");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // typing has paused: the new title is the editor's pending edit
        // a long press selects the entry, the selection's Delete removes it once its Undo bar has gone
        Screens.shown(edit.requireView(), "Old chapel on the ridge").performLongClick();
        idle();
        controller.get().actionMode.getMenu().performIdentifierAction(R.id.item_delete, 0);
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); Thread.sleep(20); }
        edit.requireView().findViewById(R.id.button_left).performClick();

        ObjectMapper json = new ObjectMapper();
        String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("member", "member1234");
        String lists = "";
        for (int i = 0; i < 200; i++, idle()) {
            lists = "";
            for (JsonNode id : json.readTree(http(base + "sync/user/content?type=basket", token, null)).path("contents"))
                for (JsonNode list : json.readTree(http(base + "contents/" + id.path("id").asText(), token, null)).path("contents")) {
                    if (list.path("title").asText().equals("Chapels") && !list.path("items").toString().contains("\"2001\"")) return;
                    lists += list.path("title").asText() + list.path("items") + " ";
                }
        }
        throw new AssertionError("the server holds no list 'Chapels' without the chapel: " + lists);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

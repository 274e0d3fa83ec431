package app.avalanche;

import static testing.ReplacementServer.http;

import android.os.Looper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in Pro member bookmarks a POI into a list they create in the list chooser; the new list reaches the server. */
@RunWith(RobolectricTestRunner.class)
// by name, so the view-model case runs last: it makes the app's user singleton before any sign-in
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class NewListBookmarkTest {
    @Test
    public void poiBookmarkedIntoNewListReachesTheServer() throws Exception {
        int port = testing.ReplacementServer.start();
        testing.ReplacementServer.membership("member", "{\"title\":\"Pro\",\"level\":1,\"isProUser\":true}"); // Mia bought Pro
        ActivityController<MainActivity> controller = testing.Screens.signedIn("member", "member1234", "showcase-app://ooi/2001");
        bookmarkIntoNewList(controller, "Castles to visit");
        // the server holds a list of that title with the POI in it
        ObjectMapper json = new ObjectMapper();
        String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("member", "member1234");
        for (int i = 0; i < 200; i++) {
            idle();
            for (JsonNode id : json.readTree(http(base + "sync/user/content?type=basket", token, null)).path("contents")) {
                for (JsonNode list : json.readTree(http(base + "contents/" + id.path("id").asText(), token, null)).path("contents")) {
                    if (list.path("title").asText().equals("Castles to visit") && list.path("items").toString().contains("\"2001\"")) return;
                }
            }
        }
        throw new AssertionError("no list 'Castles to visit' holding the POI on the server");
    }

    /** The sheet's retry reloads the lists; the earlier pipeline, which the sheet still observes, no longer observes its list source. */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void reloadDetachesTheEarlierListPipeline() {
        app.viewmodel.BasketBookmarkViewModel model = new androidx.lifecycle.ViewModelProvider(new androidx.lifecycle.ViewModelStore(),
                androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.getInstance(RuntimeEnvironment.getApplication()))
                .get(app.viewmodel.BasketBookmarkViewModel.class);
        androidx.lifecycle.LiveData first = model.loadBaskets();
        first.observeForever(state -> { });
        androidx.lifecycle.LiveData<?> lists = ((app.livedata.CompositeLiveData<?>) first).getSources().get(1);
        model.reloadBaskets();
        if (lists.hasObservers()) throw new AssertionError("the earlier pipeline still observes its list source");
    }

    /** On the shown POI's page, the Pro member bookmarks the POI into a list of the title that they create in the list chooser. */
    public static void bookmarkIntoNewList(ActivityController<MainActivity> controller, String title) throws InterruptedException {
        OoiDetailsFragment poi = testing.Screens.await(controller, OoiDetailsFragment.class);
        // the chooser offers "create list" to Pro members: wait for the synced profile with its membership
        for (int i = 0; i < 150 && !isPro(); i++) idle();
        BookmarkBottomSheet sheet = null;
        for (int i = 0; i < 300 && (sheet == null || sheet.adapter.getItemCount() == 0); i++) {
            if (sheet == null) ((androidx.appcompat.widget.Toolbar) poi.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ooi_menu_bookmark, 0);
            idle();
            sheet = testing.Screens.find(controller.get().getSupportFragmentManager(), BookmarkBottomSheet.class);
        }
        if (sheet == null) throw new AssertionError("no bookmark sheet");
        // the chooser's "create list" button opens a dialog to name the list
        sheet.createListButton.performClick();
        idle();
        com.afollestad.materialdialogs.MaterialDialog dialog = (com.afollestad.materialdialogs.MaterialDialog) testing.Screens.find(
                controller.get().getSupportFragmentManager(), app.dialog.AlertDialogFragment.class).getDialog();
        com.afollestad.materialdialogs.input.DialogInputExtKt.getInputField(dialog).setText(title);
        com.afollestad.materialdialogs.actions.DialogActionExtKt.getActionButton(dialog, com.afollestad.materialdialogs.WhichButton.POSITIVE).performClick();
    }

    private static boolean isPro() {
        com.zendelix.sdk.objects.ooi.verbose.User u = app.livedata.UserDataSource.FACTORY.getInstance(RuntimeEnvironment.getApplication()).getValue();
        return u != null && u.getMembership() != null && u.getMembership().isProUser(); }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

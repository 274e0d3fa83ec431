/*
 * Runs the whole flow under Robolectric. It starts the local replacement server and the startup
 * providers, signs in, requests a community sync, opens POI 2001 by deep link, opens the bookmark
 * sheet and taps the row titled "Favourites". An observer on the repository's unsynced objects
 * records whether any basket was ever reported pending. The test then polls the server's API until
 * one of the user's baskets lists the POI. Every wait is a bounded loop around idle(), so a
 * stalled step fails with a message instead of hanging.
 */
package app.avalanche;

import static testing.ReplacementServer.http;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.OoiDetailsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user bookmarks a POI into the bookmarks list; the list is kept locally, reported pending and synced to the server. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncTest {

    /** The signed-in state lives in singletons that outlast the test: the user signs out again. */
    @After
    public void signOut() throws Exception {
        // After the logout is synced, this waits at most 50 rounds of idle() for the user LiveData
        // to turn null, so the next test starts signed out.
        RepositoryManager.instance(RuntimeEnvironment.getApplication()).logoutUser().sync();
        for (int i = 0; i < 50 && app.livedata.UserDataSource.FACTORY.getInstance(RuntimeEnvironment.getApplication()).getValue() != null; i++) idle();
    }

    @Test
    public void bookmarkedPoiReachesTheServer() throws Exception {
        // The returned port is used later to build the base URL for querying the server.
        int port = testing.ReplacementServer.start();
        testing.StartupProviders.start();
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("demo", "demo1234").sync();
        RepositoryManager repositories = RepositoryManager.instance(RuntimeEnvironment.getApplication());
        // as the sign-in page does after a login: the user's profile and lists are synced
        repositories.requestCommunitySync();
        // An AtomicBoolean because the observer lambda needs an effectively final holder. It only
        // ever goes from false to true.
        AtomicBoolean pending = new AtomicBoolean();
        repositories.getUnsyncedObjectsLiveData().observeForever(unsynced -> {
            // A null map or a missing BASKETS entry counts as nothing pending. One non-empty
            // basket list is enough to set the flag.
            List<String> baskets = unsynced == null ? null : unsynced.get(Repository.Type.BASKETS);
            if (baskets != null && !baskets.isEmpty()) pending.set(true);
        });
        // setup() moves the activity through create, start and resume, and the VIEW intent's deep
        // link opens POI 2001.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/2001"))).setup();
        OoiDetailsFragment poi = testing.Screens.await(controller, OoiDetailsFragment.class);
        BookmarkBottomSheet sheet = null;
        // This retries for at most 300 rounds. The bookmark action is sent only while no sheet has
        // been found, and the loop ends once the sheet's adapter holds at least one list.
        for (int i = 0; i < 300 && (sheet == null || sheet.adapter == null || sheet.adapter.getItemCount() == 0); i++) {
            // the bookmark button does nothing until the POI is loaded
            if (sheet == null) ((Toolbar) poi.requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ooi_menu_bookmark, 0);
            idle();
            sheet = testing.Screens.find(controller.get().getSupportFragmentManager(), BookmarkBottomSheet.class);
        }
        if (sheet == null) throw new AssertionError("no bookmark sheet");
        int row = 0;
        java.util.List<String> lists = new java.util.ArrayList<>();
        // Each list becomes "id/title". The search below matches on the title suffix, and the
        // failure message shows all lists.
        for (com.zendelix.sdk.objects.ooi.snippet.BasketSnippet list : sheet.adapter.items) lists.add(list.getId() + "/" + list.getTitle());
        while (row < lists.size() && !lists.get(row).endsWith("/Favourites")) row++;
        if (row == lists.size()) throw new AssertionError("lists: " + lists);
        // Measuring and laying out the RecyclerView by hand makes it create view holders. Without
        // this, findViewHolderForAdapterPosition would return null for the Favourites row.
        sheet.recyclerView.measure(0, 0);
        sheet.recyclerView.layout(0, 0, 1000, 2000);
        sheet.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        // the server lists a basket of the user's that holds the POI
        ObjectMapper json = new ObjectMapper();
        String base = "http://127.0.0.1:" + port + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        for (int i = 0; i < 200; i++) {
            idle();
            // The first request lists the ids of the user's baskets. Each basket is then fetched
            // to read its items.
            for (JsonNode id : json.readTree(http(base + "sync/user/content?type=basket", token, null)).path("contents")) {
                for (JsonNode basket : json.readTree(http(base + "contents/" + id.path("id").asText(), token, null)).path("contents")) {
                    for (JsonNode item : basket.path("items")) {
                        if (item.path("id").asText().equals("2001")) {
                            // Whether the basket was pending is checked only once the POI is seen
                            // on the server, since the observer must have fired before the sync.
                            assertTrue("the list was not reported pending before its sync", pending.get());
                            return;
                        }
                    }
                }
            }
        }
        // Reached after 200 polling rounds without any basket on the server holding item 2001.
        throw new AssertionError("no basket on the server holds the bookmarked POI");
    }


    private static void idle() throws InterruptedException {
        // This runs the main-looper tasks queued so far, then sleeps 100 ms so background sync and
        // network threads can advance.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

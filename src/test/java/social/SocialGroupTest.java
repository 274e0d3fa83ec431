/*
 * Covers social groups in three ways: creating a group with a member through the screens and
 * finding it on the replacement server, leaving a group another account made, and clearing the
 * groups view model. The screen tests move on with shown, which polls the fragment manager until a
 * fragment of a type has a view and is resumed. They also use click, which finds a TextView by its
 * exact text and clicks its nearest ancestor with a click listener. Server state is checked by
 * polling the HTTP API, each pass idling the main looper and sleeping 100 ms.
 */
package social;

import static testing.ReplacementServer.http;

import android.os.Looper;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.views.SearchToolbar;
import com.zendelix.showcase.modules.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import app.pelvanix.ui.UserPickerFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import static org.robolectric.Shadows.shadowOf;

/** Signed in as demo: My page → Social groups → Create group, name it, add Felix Biker as member, save; the server holds the group with Felix, and Social groups lists it with demo as its member. */
@RunWith(RobolectricTestRunner.class)
public class SocialGroupTest {
    @Test
    public void createdGroupWithMemberReachesTheServer() throws Exception {
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", null);
        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        // click returns false when no view holds exactly that text, which the test turns into a
        // clear failure.
        if (!click(testing.Screens.await(controller, MyPageFragment.class, "Social groups").requireView(), "Social groups")) throw new AssertionError("no Social groups button");
        ((Toolbar) shown(controller, SocialGroupsFragment.class).requireView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_create_social_group, 0);
        // The create item on the toolbar menu opens the edit screen; shown waits until that screen
        // is resumed.
        SocialGroupEditFragment edit = shown(controller, SocialGroupEditFragment.class);
        edit.requireView().findViewById(R.id.group_members).performClick();
        View picker = shown(controller, UserPickerFragment.class).requireView();
        ((SearchToolbar) picker.findViewById(R.id.search_view)).setQuery("Felix", false);
        androidx.recyclerview.widget.RecyclerView list = picker.findViewById(R.id.suggestion_list);
        // Suggestions come later, so the loop waits until the list has an adapter with at least
        // one item.
        for (int i = 0; i < 300 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) idle();
        // A RecyclerView creates view holders only once it is laid out. So the list is measured
        // and laid out at 1000 by 2000 before position 0 is looked up; otherwise
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.done_button).performClick();
        // The edit screen is fetched again once it is resumed after the picker closes.
        edit = shown(controller, SocialGroupEditFragment.class);
        ((android.widget.EditText) edit.requireView().findViewById(R.id.social_group_title_edit_text)).setText("Hill walkers");
        edit.requireView().findViewById(R.id.button_left).performClick();
        // the server the sync reaches (the manifest's address) holds demo's group with Felix (9002) as member
        ObjectMapper json = new ObjectMapper(); String base = "http://127.0.0.1:" + testing.ReplacementServer.start() + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        boolean saved = false;
        // For each social-group id in demo's content list, the group is fetched and matched on its
        // title and on a participants entry holding the quoted id 9002. The loop runs up to 200
        // passes, about 20 seconds.
        for (int i = 0; i < 200 && !saved; i++, idle())
            for (JsonNode id : json.readTree(http(base + "sync/user/content?type=socialgroup", token, null)).path("contents"))
                for (JsonNode group : json.readTree(http(base + "contents/" + id.path("id").asText(), token, null)).path("contents"))
                    saved |= group.path("title").asText().equals("Hill walkers") && group.path("participants").toString().contains("\"9002\"");
        if (!saved) throw new AssertionError("the server holds no group with Felix as member");
        // the Social groups screen lists the group among those the user manages, with its creator as member (Felix is invited)
        testing.Screens.await(controller, SocialGroupsFragment.class, "Hill walkers", "|1 member|");
    }
    /** Felix's public group lists demo as an accepted member; demo opens Social groups, taps the group's "Leave group" button, and the server no longer counts demo in it. */
    @Test
    public void memberLeavesGroupFromItsRow() throws Exception {
        // The friend account creates a public group through the API that already lists 9001 as an
        // accepted participant. The new group's id is read from the first element of contents.
        ObjectMapper json = new ObjectMapper(); String base = "http://127.0.0.1:" + testing.ReplacementServer.start() + "/api/v2/";
        String id = json.readTree(http(base + "socialgroup", testing.ReplacementServer.token("friend", "friend1234"),
                "{\"title\":\"River runners\",\"groupState\":\"public\",\"participants\":[{\"id\":\"9001\",\"isAccepted\":true}]}")).path("contents").path(0).path("id").asText();
        String token = testing.ReplacementServer.token("demo", "demo1234");
        // demo then joins through the participate endpoint, so the group counts among demo's
        // groups.
        http(base + "socialgroup/" + id + "/participate?action=join", token, "{}");
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", null);
        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        if (!click(testing.Screens.await(controller, MyPageFragment.class, "Social groups").requireView(), "Social groups")) throw new AssertionError("no Social groups button");
        // the row of the group demo joined shows its Leave button (texts() reads only visible views)
        View groups = testing.Screens.await(controller, SocialGroupsFragment.class, "Groups I joined", "River runners", "Leave group").requireView();
        if (!click(groups, "Leave group")) throw new AssertionError("no Leave group button");
        boolean left = false;
        // The group counts as left once demo's content list no longer holds its id in quotes.
        for (int i = 0; i < 200 && !left; i++, idle()) left = !http(base + "sync/user/content?type=socialgroup", token, null).contains("\"" + id + "\"");
        if (!left) throw new AssertionError("the server still counts demo in the group");
    }
    /** Clearing the groups' view model stops the broadcast sources its getters started: no receiver stays registered. */
    @Test
    public void clearedViewModelStopsItsSources() {
        androidx.lifecycle.ViewModelStore store = new androidx.lifecycle.ViewModelStore();
        // The view model is made through a provider on a fresh store, so that store.clear() calls
        // its onCleared.
        app.viewmodel.SocialGroupsViewModel model = new androidx.lifecycle.ViewModelProvider(store,
                androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.getInstance(RuntimeEnvironment.getApplication()))
                .get(app.viewmodel.SocialGroupsViewModel.class);
        // The getters' results are cast to BroadcastLiveData only so that getSubscribed can be
        // read afterwards.
        app.livedata.BroadcastLiveData<?> groups = (app.livedata.BroadcastLiveData<?>) model.getSocialGroups();
        app.livedata.BroadcastLiveData<?> snippets = (app.livedata.BroadcastLiveData<?>) model.getSocialGroupSnippets();
        // Clearing the store clears every view model it holds; this is where the sources are
        // expected to stop.
        store.clear();
        if (groups.getSubscribed() || snippets.getSubscribed()) throw new AssertionError("a source of the cleared view model still runs");
    }
    private static <T extends androidx.fragment.app.Fragment> T shown(ActivityController<MainActivity> controller, Class<T> type) throws InterruptedException {
        for (int i = 0; i < 300; i++, idle()) {
            // A fragment found with no view, or not yet resumed, does not count, so the caller
            // gets one ready for findViewById and clicks.
            T f = testing.Screens.find(controller.get().getSupportFragmentManager(), type); if (f != null && f.getView() != null && f.isResumed()) return f;
        }
        // About 30 seconds without such a fragment fail the test.
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }
    /** Clicks the clickable view around the text. */
    private static boolean click(View v, String text) {
        // contentEquals compares the whole text, so "Leave group now" would not match "Leave
        // group". On a match the loop below climbs to the first ancestor with a click listener,
        // and the result of clicking it is returned.
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            return v.performClick();
        }
        // Searches the children depth-first in order, and stops at the first subtree where a click
        // succeeded.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) if (click(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
    /**
     * Runs pending main-thread work, then sleeps 100 ms so that work on other threads can
     * progress.
     */
    private static void idle() throws InterruptedException { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
}

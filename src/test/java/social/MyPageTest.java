/*
 * Tests My page for the signed-in demo account. One test watches the collections-count TextView
 * while a community sync runs and records the thread of each text change. The other goes from My
 * page through the user profile into the profile editor, and checks that leaving it with an empty
 * last name keeps the editor open. Both reach My page through the community bottom-bar item and
 * wait for screens with the Screens helpers.
 */
package social;

import android.widget.EditText;

import com.zendelix.framework.views.FloatingLabelLayout;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.showcase.modules.EditUserProfileFragment;
import com.zendelix.showcase.modules.MyPageFragment;
import com.zendelix.showcase.modules.UserProfileModule;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import com.zendelix.sdk.api.sync.RepositoryManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testing.Screens;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

/** Signed in as demo (account 9001, Dana Hiker), on My page. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    /** A sync while My page is shown counts the user's lists again, and sets the count on the main thread. */
    @Test
    public void myPageShowsTheAccountId() throws Exception {
        ActivityController<MainActivity> controller = Screens.signedIn("demo", "demo1234", null);
        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        // Waiting for "ID: 9001" makes sure the account has loaded before the listener is
        // attached, so only later text changes are recorded.
        MyPageFragment myPage = Screens.await(controller, MyPageFragment.class, "ID: 9001");
        // A copy-on-write list, since afterTextChanged may run on any thread while the test thread
        // reads the list.
        List<String> threads = new CopyOnWriteArrayList<>();
        ((TextView) myPage.requireView().findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.text_collections_count)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Records "main" when the change runs on the main looper's thread, and otherwise the
            // thread's name, so a failure shows where it ran.
            public void afterTextChanged(Editable s) { threads.add(Looper.getMainLooper().isCurrentThread() ? "main" : Thread.currentThread().getName()); }
        });
        RepositoryManager.instance(controller.get()).requestCommunitySync();
        // Stops at the first recorded change, or after 300 passes of about 100 ms each.
        for (int i = 0; i < 300 && threads.isEmpty(); i++) idle();
        // Fails both when no change came at all and when any change came off the main thread.
        assertTrue("the count is set on " + threads, !threads.isEmpty() && threads.stream().allMatch("main"::equals));
    }

    private static void idle() throws InterruptedException { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }

    /** My page → the user's name opens the profile; its edit button opens the profile editor with the user's names; back with the last name emptied keeps the editor and asks for it. */
    @Test
    public void editProfileOpensWithTheUsersNamesAndWantsALastName() throws Exception {
        ActivityController<MainActivity> controller = Screens.signedIn("demo", "demo1234", null);
        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        MyPageFragment myPage = Screens.await(controller, MyPageFragment.class, "Dana");
        // opened performs the click and returns the profile screen it brings up.
        UserProfileModule profile = Screens.opened(controller, () -> myPage.requireView().findViewById(R.id.layout_username).performClick(), UserProfileModule.class);
        Screens.opened(controller, () -> profile.requireView().findViewById(R.id.fab_edit).performClick(), EditUserProfileFragment.class);
        EditUserProfileFragment editor = Screens.await(controller, EditUserProfileFragment.class, "Edit profile", "Dana", "Hiker");
        // The last-name field is a FloatingLabelLayout; its inner EditText is the one edited.
        EditText lastName = ((FloatingLabelLayout) editor.requireView().findViewById(R.id.last_name)).getEditText();
        lastName.requestFocus();
        lastName.setText("");
        // Back must be refused here: a toast asks for the last name, and the editor stays with the
        // first name still in it.
        Screens.backKey(controller);
        assertEquals("Please enter your last name.", ShadowToast.getTextOfLatestToast());
        Screens.await(controller, EditUserProfileFragment.class, "Edit profile", "Dana");
    }
}

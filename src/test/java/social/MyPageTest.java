package social;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.showcase.modules.EditUserProfileFragment;
import com.zendelix.showcase.modules.MyPageFragment;
import com.zendelix.showcase.modules.UserProfileModule;

import android.os.Looper;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.workmanager.sync.SyncManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testing.Screens;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Signed in as demo (account 9001, Dana Hiker), on My page. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    /** After the sign-in's sync My page counts the user's lists, and no view is touched off the main thread. */
    @Test
    public void myPageShowsTheAccountId() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
        try {
            ActivityController<MainActivity> controller = Screens.signedIn("demo", "demo1234", null);
            SyncManager sync = RepositoryManager.instance(controller.get()).getSyncManager();
            for (int i = 0; i < 300 && (sync.getSyncStatusLiveData().getValue() == null || sync.getSyncStatusLiveData().getValue().getLastCompleteSyncTimestamp() == null); i++) idle();
            controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
            Screens.await(controller, MyPageFragment.class, "ID: 9001");
            for (int i = 0; i < 20; i++) idle();
            assertEquals("[]", errors.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static void idle() throws InterruptedException { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }

    /** My page → the user's name opens the profile; its edit button opens the profile editor with the user's names. */
    @Test
    public void editProfileOpensWithTheUsersNames() throws Exception {
        ActivityController<MainActivity> controller = Screens.signedIn("demo", "demo1234", null);
        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        MyPageFragment myPage = Screens.await(controller, MyPageFragment.class, "Dana");
        UserProfileModule profile = Screens.opened(controller, () -> myPage.requireView().findViewById(R.id.layout_username).performClick(), UserProfileModule.class);
        Screens.opened(controller, () -> profile.requireView().findViewById(R.id.fab_edit).performClick(), EditUserProfileFragment.class);
        Screens.await(controller, EditUserProfileFragment.class, "Edit profile", "Dana", "Hiker");
    }
}

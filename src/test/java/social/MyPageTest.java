package social;

import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.showcase.modules.EditUserProfileFragment;
import com.zendelix.showcase.modules.MyPageFragment;
import com.zendelix.showcase.modules.UserProfileModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testing.Screens;

/** Signed in as demo (account 9001, Dana Hiker), on My page. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    @Test
    public void myPageShowsTheAccountId() throws Exception {
        ActivityController<MainActivity> controller = Screens.signedIn("demo", "demo1234", null);
        controller.get().bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        Screens.await(controller, MyPageFragment.class, "ID: 9001");
    }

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

/*
 * Signs a demo user in and checks that the activity's login button is hidden. It switches the
 * bottom bar to the community tab to reach My page, waits for the sign-out button and clicks it.
 * It then expects the login button to be visible again and no active session in the SDK.
 */
package com.zendelix.showcase.modules;

import android.os.Looper;
import android.view.View;

import com.zendelix.sdk.OAX;
import com.zendelix.showcase.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user has no sign-in button in the drawer, opens My page from the bottom bar and signs out there. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void signOutOnMyPageBringsBackTheSignInButton() throws Exception {
        // A null deep link signs in without opening a particular page.
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", null);
        MainActivity activity = controller.get();
        assertEquals(View.GONE, activity.loginButton.getVisibility());

        activity.bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        MyPageFragment myPage = testing.Screens.await(controller, MyPageFragment.class);
        View signOut = null;
        // My page's view may not exist yet, so getView is checked before the lookup; the loop
        // polls about 30 seconds for the button to be shown.
        for (int i = 0; i < 300 && (signOut == null || !signOut.isShown()); i++) {
            idle();
            signOut = myPage.getView() == null ? null : myPage.requireView().findViewById(R.id.button_sign_out);
        }
        // On failure the message lists the screen's texts, to show where the app stopped.
        if (signOut == null || !signOut.isShown()) throw new AssertionError("no sign-out button on " + testing.Screens.texts(myPage.requireView()));
        signOut.performClick();
        for (int i = 0; i < 300 && activity.loginButton.getVisibility() != View.VISIBLE; i++) idle();
        assertEquals(View.VISIBLE, activity.loginButton.getVisibility());
        // A new OAX instance on the same activity must find no active session after sign-out.
        assertEquals(null, new OAX(activity).community().user().getActiveSession());
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

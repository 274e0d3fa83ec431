package com.zendelix.showcase;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.dialog.DialogReceiver;
import splash.SplashScreenDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashClosesItselfAndStartsTheStartupDialogs() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        int[] dismissed = {0};
        DialogReceiver receiver = new DialogReceiver() {
            @Override
            public void onDialogDismissed() {
                dismissed[0]++;
            }
        };
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(receiver, DialogReceiver.dialogFilter(SplashScreenDialog.class));

        SplashScreenDialog.newInstance().show(activity.getSupportFragmentManager(), "tag_splash_screen_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog"));
        assertEquals(1, dismissed[0]);
    }

    @Test
    public void appStartsWithBottomBarAndDrawer() throws Exception {
        Class<?> mainActivity;
        try {
            mainActivity = Class.forName("com.zendelix.showcase.MainActivity");
        } catch (ClassNotFoundException e) {
            mainActivity = null;
        }
        // Runs once the application class and MainActivity are in the build.
        Assume.assumeTrue(mainActivity != null
                && RuntimeEnvironment.getApplication().getClass().getName().equals("com.zendelix.showcase.OAApplication"));

        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) mainActivity).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View bottomBar = activity.findViewById(R.id.bottom_navigation_view);
        assertNotNull(bottomBar);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.findViewById(R.id.nav_view));
    }
}

/*
 * Checks that the splash dialog, shown on a bare fragment activity, removes itself after two
 * seconds of main-looper time and sends one dismissal broadcast to a receiver filtered for its
 * class. The receiver is registered before the dialog is shown, so a broadcast sent during the
 * close cannot be missed.
 */
package com.zendelix.showcase;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        // A one-element array lets the anonymous receiver increment a count that the test reads
        // afterwards; a local int could not be changed from inside it.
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
        // Running the pending main-looper work commits the show transaction, so the dialog can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog"));

        // Advancing the paused main looper by two seconds lets the dialog's timed close run; the
        // count must then be one, not zero or two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog"));
        assertEquals(1, dismissed[0]);
    }
}

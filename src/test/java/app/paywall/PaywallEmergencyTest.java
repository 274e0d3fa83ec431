package app.paywall;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zendelix.showcase.MainActivity;
import com.zendelix.skyline.main.VEMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import app.ui.MembershipGates;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import testing.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A new user opens the paywall from the drawer and tries to buy, then the emergency call and the peak finder. */
@RunWith(RobolectricTestRunner.class)
public class PaywallEmergencyTest {

    @Test
    public void paywallStaysUnpaidEmergencyDialsPeakFinderUnsupported() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Drawer's upgrade button -> the paywall with its panels
        activity.navigationView.getHeaderView(0).findViewById(R.id.btn_start_pro_membership).performClick();
        PaywallCarouselDialogFragment paywall = Screens.await(controller, PaywallCarouselDialogFragment.class,
                "Offline maps", "Route planner");
        // The app's billing is a no-op: nothing is bought, and the user stays non-pro
        AtomicReference<Boolean> pro = new AtomicReference<>();
        MembershipGates.observeProPresence(activity.mapFragment, p -> { pro.set(p); return kotlin.Unit.INSTANCE; });
        for (int i = 0; i < 50 && pro.get() == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        assertFalse(pro.get());
        paywall.dismiss();

        // Static footer: emergency call -> the dialer with the country's number
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.menu_main_static_footer_emergency_call));
        Intent dial = null;
        for (int i = 0; i < 50 && dial == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && Intent.ACTION_DIAL.equals(next.getAction())) dial = next;
            Thread.sleep(100);
        }
        assertNotNull(dial);
        assertEquals("tel:911", dial.getDataString());

        // Peak finder: this device has no camera or compass, so the compatibility check reports it unsupported
        activity.mapFragment.startVirtualEye();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.mapFragment.getChildFragmentManager().findFragmentByTag("dialog_skyline_not_compatible"));
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(VEMainActivity.class.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        }
    }
}

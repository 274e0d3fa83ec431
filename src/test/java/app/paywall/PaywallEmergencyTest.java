package app.paywall;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zendelix.sdk.OAX;
import com.zendelix.showcase.MainActivity;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user opens the paywall from the drawer and tries to buy, then the emergency call and the peak finder. */
@RunWith(RobolectricTestRunner.class)
public class PaywallEmergencyTest {

    @Test
    public void paywallStaysUnpaidEmergencyDialsPeakFinderUnsupported() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        testing.ReplacementServer.start();
        new OAX(app).communityX().user().login("demo", "demo1234").sync();
        testing.StartupProviders.start();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Drawer's upgrade button -> the paywall with its panels and the store's prices
        activity.navigationView.getHeaderView(0).findViewById(R.id.btn_start_pro_membership).performClick();
        PaywallCarouselDialogFragment paywall = Screens.await(controller, PaywallCarouselDialogFragment.class,
                "Offline maps", "Compare memberships", "€59.99", "€29.99");
        paywall.requireView().findViewById(R.id.highlightedButton).performClick();
        for (int i = 0; i < 50 && Screens.find(activity.getSupportFragmentManager(), PaywallCarouselDialogFragment.class) != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertNull(Screens.find(activity.getSupportFragmentManager(), PaywallCarouselDialogFragment.class));
        AtomicReference<Boolean> pro = new AtomicReference<>();
        MembershipGates.observeProPresence(activity.mapFragment, p -> { pro.set(p); return kotlin.Unit.INSTANCE; });
        for (int i = 0; i < 50 && pro.get() == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        assertFalse(pro.get());

        // Static footer: emergency call -> the dialer with the country's number
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.menu_main_static_footer_emergency_call));
        Intent dial = null;
        for (int i = 0; i < 50 && dial == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            dial = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(100);
        }
        assertNotNull(dial);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:911", dial.getDataString());

        // Peak finder: this device has no camera or compass, so the compatibility check reports it unsupported
        activity.mapFragment.startVirtualEye();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.mapFragment.getChildFragmentManager().findFragmentByTag("dialog_skyline_not_compatible"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

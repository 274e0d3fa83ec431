/*
 * Checks membership state as the app shows it. A member with no bought level who presses share on
 * the beacon page is shown the Pro offer dialog. Once the replacement server is given a Pro+
 * membership for another account, that account's membership page shows the title and status.
 */
package com.zendelix.showcase.settings;

import static testing.Screens.await;
import static testing.Screens.signedIn;

import app.avalanche.KnowledgePageSliderDialogFragment;
import app.pelvanix.ui.PelvaNixFragment;
import com.zendelix.showcase.pelvanix.BuddyBeaconTest;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sample users are unpaid as the server ships them: Pro stays offered; a membership bought (the test's own call) shows on the membership page. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {

    @Test
    public void sampleMemberGetsTheProOffer() throws Exception {
        // The beacon page binds to its service, so the binder must be mapped first; the returned
        // controller is not needed here.
        BuddyBeaconTest.bindable(RuntimeEnvironment.getApplication());
        var controller = signedIn("member", "member1234", "showcase-app://pelvanix");
        await(controller, PelvaNixFragment.class, "Buddy beacon").requireView().findViewById(R.id.share_location).performClick();
        await(controller, KnowledgePageSliderDialogFragment.class, "Share your position", "your friends follow your position");
    }

    @Test
    public void membershipPageShowsTheBoughtLevel() throws Exception {
        testing.ReplacementServer.membership("plus", "{\"title\":\"Pro+\",\"level\":2,\"isProUser\":true,\"isProPlusUser\":true,"
                + "\"statusText\":\"Active\",\"statusColor\":\"#8a9903\"}"); // Paul bought Pro+
        var controller = signedIn("plus", "plus1234", "showcase-app://manage_subscription");
        await(controller, MembershipFragment.class, "Pro+", "Active");
    }
}

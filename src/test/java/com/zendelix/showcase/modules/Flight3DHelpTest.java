package com.zendelix.showcase.modules;

import androidx.appcompat.widget.Toolbar;
import com.zendelix.showcase.MainActivity;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import static testing.Screens.*;

/** A Pro (not Pro+) member taps the 3D flight in a tour's page menu: the flight's help page tells what it is. (A class of its own: in one JVM the next test saw this member as its user.) */
@RunWith(RobolectricTestRunner.class)
public class Flight3DHelpTest {
    @Test
    public void aProMemberIsShownTheFlightsHelpPage() throws Exception {
        online();
        testing.ReplacementServer.membership("member", "{\"title\":\"Pro\",\"level\":1,\"isProUser\":true}"); // Mia bought Pro, not Pro+
        ActivityController<MainActivity> controller = signedIn("member", "member1234", "showcase-app://ooi/1001");
        ((Toolbar) await(controller, OoiDetailsFragment.class, "Ridge walk above the lake").requireView().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.ooi_menu_start_3D_flight, 0);
        await(controller, app.avalanche.KnowledgePageFragment.class, "The 3D flight comes with Pro+.");
    }
}

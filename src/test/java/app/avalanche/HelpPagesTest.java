/*
 * Two Robolectric tests start the replacement server and startup providers and launch MainActivity
 * without a deep link. Each waits for a knowledge page showing the server's title and text. One
 * lets the looper run until the start wizard's slider shows its five pages; the other opens the
 * map's additional options and picks "Audio guide" from the speed dial.
 */
package app.avalanche;

import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;
import static testing.Screens.click;

import android.os.Looper;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.SpeedDialFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import java.time.Duration;

/** The help pages the app asks the server for show their title and text: the start wizard's and the audio guide's. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    @Test
    public void theStartWizardShowsItsFivePages() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs every main-looper task due within 3 s of paused-looper time; without it the splash
        // screen's delayed work would never execute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the splash screen closes, the wizard opens
        // Texts come in pairs, one title and one line of body text for each of the five wizard
        // pages.
        await(controller, KnowledgePageSliderDialogFragment.class,
                "Maps for every outing", "with the layer button on the map.",
                "Plan your own route", "the route planner finds the way between them",
                "Record your tours", "Start the recorder before you set off",
                "Navigate with voice", "the app tells you at each turn where to go",
                "More with Pro", "Pro members save maps for use without signal");
    }

    @Test
    public void theMapsSpeedDialOpensTheAudioGuidePage() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Reaches the map fragment's options button directly through public fields and clicks it.
        controller.get().mapFragment.additionalOptionsButton.performClick();
        click(await(controller, SpeedDialFragment.class, "Audio guide").requireView(), "Audio guide");
        // Both the page title and its body text must appear before the wait ends.
        await(controller, KnowledgePageFragment.class, "Audio guide", "Spoken stories about the places near you.");
    }
}

/*
 * Checks that a track page shows badges only from joined challenges that have them. The test
 * creates a challenge for the user on the test server and signs the user up for it and for
 * challenge 7001. It then signs in, opens track 1502 and waits for the badge fragment. Once the
 * fragment has children, its first child must be a flex row holding exactly one image.
 */
package challenges;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.flexbox.FlexboxLayout;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.ReplacementServer.http;

/** A user who joined the chapel and hut challenge and a challenge of his own, which has no badges, opens his track: its page shows the former's badge. */
@RunWith(RobolectricTestRunner.class)
public class JoinedChallengesBadgesTest {
    @Test
    public void trackPageShowsTheBadgesOfJoinedChallenges() throws Exception {
        int port = testing.ReplacementServer.start();
        String token = testing.ReplacementServer.token("explorer", "explorer1234"), challenges = "http://127.0.0.1:" + port + "/api/v2/challenge/";
        // The POST body creates a challenge with only a type and a title. The new id is read from
        // the first entry of the response's "contents".
        String own = new ObjectMapper().readTree(http(challenges, token, "{\"type\":\"challenge\",\"title\":\"Lake loop challenge\"}")).path("contents").path(0).path("id").asText();
        // Posting an empty object to each challenge's signup path joins the user to both
        // challenges.
        for (String id : new String[] {"7001", own}) http(challenges + id + "/signup", token, "{}");
        ActivityController<MainActivity> controller = testing.Screens.signedIn("explorer", "explorer1234", "showcase-app://ooi/1502");
        testing.Screens.await(controller, OoiDetailsFragment.class, "Morning walk along the lake");
        ViewGroup badges = (ViewGroup) testing.Screens.await(controller, ChallengeBadgesFragment.class).requireView();
        // The badge views are added after the fragment's view exists, so this waits up to 100
        // rounds for a first child.
        for (int i = 0; i < 100 && badges.getChildCount() == 0; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        View row = badges.getChildAt(0);
        // Exactly one image means the user's own challenge, which has no badges, added nothing to
        // the row.
        assertTrue("no badge row: " + row, row instanceof FlexboxLayout && ((FlexboxLayout) row).getChildCount() == 1 && ((FlexboxLayout) row).getChildAt(0) instanceof ImageView);
    }
}

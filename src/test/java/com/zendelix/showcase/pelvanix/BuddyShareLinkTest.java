package com.zendelix.showcase.pelvanix;

import static org.robolectric.Shadows.shadowOf;
import static testing.ReplacementServer.http;
import static testing.ReplacementServer.token;
import static testing.Screens.*;

import android.content.Intent;
import app.pelvanix.ui.PelvaNixFragment;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Felix sends demo his buddy-beacon share link; demo, signed in, opens it, follows him and sees his position with its age. */
@RunWith(RobolectricTestRunner.class)
public class BuddyShareLinkTest {

    @Test
    public void openedShareLinkFollowsTheBuddy() throws Exception {
        String api = "http://127.0.0.1:" + testing.ReplacementServer.start() + "/api/v2/", felix = token("friend", "friend1234");
        http(api + "pelvanix/addlocation", felix, "[{\"point\":{\"latitude\":47.42,\"longitude\":10.98},\"messageDateTime\":\"" + Instant.now().minusSeconds(60)
                + "\",\"expectNextDateTime\":\"" + Instant.now().plusSeconds(60) + "\"}]"); // from Felix's phone a minute ago
        String link = new ObjectMapper().readTree(http(api + "pelvanix/sharelink", felix, "")).path(0).path("url").asText();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), PelvaNixService.class); // the screen binds to the service, which Robolectric hands out once told
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(PelvaNixService.class).create().get().onBind(bind));
        online();
        var controller = signedIn("demo", "demo1234", link);
        await(controller, PelvaNixFragment.class, "Buddy beacon", "Felix Biker", "1 minute ago");
    }
}

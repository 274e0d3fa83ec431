package social;

import static testing.ReplacementServer.http;

import android.os.Looper;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.MyPageFragment;
import com.zendelix.showcase.modules.SocialFollowingModule;
import com.zendelix.showcase.modules.UserProfileModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.robolectric.Shadows.shadowOf;

/** Signed in as demo, on another user's profile. */
@RunWith(RobolectricTestRunner.class)
public class FollowUserTest {
    /** On Felix's profile the user taps Follow; the button turns to Following, the server keeps the follow and My page → Following lists Felix. */
    @Test
    public void followedUserIsSavedOnTheServer() throws Exception {
        testing.Screens.online();
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", "showcase-app://user/9002");
        MainActivity activity = controller.get();

        UserProfileModule profile = testing.Screens.await(controller, UserProfileModule.class, "Felix Biker", "Follow");
        View follow = profile.requireView().findViewById(R.id.button_follow);
        if (!follow.isShown()) throw new AssertionError("no Follow button: " + testing.Screens.texts(profile.requireView()));
        follow.performClick();
        View followingButton = profile.requireView().findViewById(R.id.button_following);
        for (int i = 0; i < 100 && !followingButton.isShown(); i++) idle();
        if (!followingButton.isShown()) throw new AssertionError("no Following button: " + testing.Screens.texts(profile.requireView()));
        // the server the sync reaches (the manifest's address) keeps that demo follows Felix
        ObjectMapper json = new ObjectMapper();
        String base = "http://127.0.0.1:" + testing.ReplacementServer.start() + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        boolean saved = false;
        for (int i = 0; i < 100 && !saved; i++, idle()) {
            for (JsonNode user : json.readTree(http(base + "sync/user/social?type=following", token, null)).path("contents")) saved |= user.path("id").asText().equals("9002");
        }
        if (!saved) throw new AssertionError("the server has no follow of 9002");
        // My page → Following lists Felix
        activity.bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        testing.Screens.await(controller, MyPageFragment.class).requireView().findViewById(R.id.layout_following).performClick();
        testing.Screens.await(controller, SocialFollowingModule.class, "Felix Biker");
    }
    /** On Mia's profile the user taps Follow and, once the server keeps it, Following: the button turns back to Follow, and the server keeps no follow. */
    @Test
    public void unfollowedUserIsGoneOnTheServer() throws Exception {
        testing.Screens.online();
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", "showcase-app://user/9005");
        UserProfileModule profile = testing.Screens.await(controller, UserProfileModule.class, "Mia Member", "Follow");
        View follow = profile.requireView().findViewById(R.id.button_follow);
        View following = profile.requireView().findViewById(R.id.button_following);
        follow.performClick();
        ObjectMapper json = new ObjectMapper();
        String base = "http://127.0.0.1:" + testing.ReplacementServer.start() + "/api/v2/";
        String token = testing.ReplacementServer.token("demo", "demo1234");
        for (int i = 0; i < 100 && !follows(json, base, token, "9005"); i++) idle();
        if (!follows(json, base, token, "9005") || !following.isShown()) throw new AssertionError("the follow did not reach the server: " + testing.Screens.texts(profile.requireView()));
        following.performClick();
        for (int i = 0; i < 100 && !follow.isShown(); i++) idle();
        if (!follow.isShown()) throw new AssertionError("no Follow button: " + testing.Screens.texts(profile.requireView()));
        for (int i = 0; i < 100 && follows(json, base, token, "9005"); i++) idle();
        if (follows(json, base, token, "9005")) throw new AssertionError("the server still has demo following 9005");
    }

    private static boolean follows(ObjectMapper json, String base, String token, String id) throws Exception {
        return json.readTree(http(base + "sync/user/social?type=following", token, null)).path("contents").toString().contains("\"" + id + "\"");
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

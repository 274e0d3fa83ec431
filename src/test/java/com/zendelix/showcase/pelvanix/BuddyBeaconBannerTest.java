package com.zendelix.showcase.pelvanix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.texts;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import com.zendelix.showcase.map.MapStatusBannerView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The buddy beacon's status banner while she shares her position. Apart from BuddyBeaconTest, as the banner starts
 * the process-wide beacon manager, which that test's sign-in must create itself.
 */
@RunWith(RobolectricTestRunner.class)
public class BuddyBeaconBannerTest {

    /** The banner shows her phone's newest sent position. */
    @Test
    public void bannerFollowsSentPositions() {
        PelvaNixPreferences sharing = new PelvaNixPreferences(RuntimeEnvironment.getApplication());
        MapStatusBannerView banner = sharingBanner(sharing);
        sharing.setLastSentTime(System.currentTimeMillis()); // the next position goes out
        idle();
        assertEquals("Position sent just now|", texts(banner));
    }

    /** Her phone's upload thread records a sent position just as she leaves the screen with the banner. */
    @Test
    public void bannerLeftAsPositionIsSent() throws Exception {
        PelvaNixPreferences sharing = new PelvaNixPreferences(RuntimeEnvironment.getApplication());
        MapStatusBannerView banner = sharingBanner(sharing);
        Thread upload = new Thread(() -> sharing.setLastSentTime(System.currentTimeMillis()));
        upload.start();
        upload.join();
        ((Activity) banner.getContext()).setContentView(new FrameLayout(banner.getContext()));
        idle(); // the banner hears of the sent position only now
        assertFalse(banner.isAttachedToWindow());
    }

    /** A banner shown while she shares, her last position sent half an hour ago. */
    private static MapStatusBannerView sharingBanner(PelvaNixPreferences sharing) {
        sharing.setActive(true);
        sharing.setLastSentTime(System.currentTimeMillis() - 1_800_000L);
        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        MapStatusBannerView banner = new MapStatusBannerView(map, Robolectric.buildAttributeSet().build());
        map.setContentView(banner);
        idle();
        return banner;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}

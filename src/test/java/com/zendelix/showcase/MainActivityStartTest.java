/*
 * Starts MainActivity under Robolectric after the test server and startup providers are running
 * and the track recorder service is bound. The first test walks every item of the bottom bar, the
 * drawer and the activities menu, checking that each shows a fragment of its own type, and then
 * follows two deep links. The second test checks that the splash and tutorial dialogs appear on
 * the first start but the tutorial does not on the second. After each action the main looper is
 * advanced by a fixed time, so posted work runs before the assertions.
 */
package com.zendelix.showcase;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;


import com.zendelix.showcase.modules.OoiDetailsFragment;
import com.zendelix.showcase.modules.SearchModuleFragment;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start as a new user meets it: drawer, bottom bar, map, menu items, deep links, startup dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    private static MainActivity start(Intent intent) throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        // setClassName aims the given intent at MainActivity in the showcase package while keeping
        // its action and data.
        intent.setClassName("com.zendelix.showcase", MainActivity.class.getName());
        // Android hands a bound screen the service's binder; Robolectric does once it is told which.
        Intent service = new Intent(RuntimeEnvironment.getApplication(), TrackRecorderService.class);
        // Registers the binder from a set-up TrackRecorderService for this intent, so the
        // activity's bindService call receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service,
                service.getComponent(), Robolectric.setupService(TrackRecorderService.class).onBind(service));
        // setup drives the activity through create, start, resume and visible before it is
        // returned.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(Duration.ofMillis(100));
        return activity;
    }

    private static void idle(Duration duration) {
        // idleFor advances the main looper's clock by the duration and runs the tasks that fall
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void menuItemsAndDeepLinksOpenTheirScreens() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        assertNotNull(activity.findViewById(com.zendelix.navigation.R.id.drawer_layout));
        assertNotNull(activity.mapFragment.getView());
        Menu bottom = activity.bottomNavigation.getMenu();
        assertEquals(5, bottom.size());
        for (Menu menu : new Menu[]{bottom, activity.navigationView.getMenu(), activity.activitiesMenu.getMenu()}) {
            for (int i = 0; i < menu.size(); i++) {
                int id = menu.getItem(i).getItemId();
                // Each menu is driven its own way: the bottom bar by selecting the item id, the
                // activities menu by clicking its i-th child view, and the drawer by
                // performIdentifierAction.
                if (menu == bottom) activity.bottomNavigation.setSelectedItemId(id);
                else if (menu == activity.activitiesMenu.getMenu()) activity.activitiesMenu.getChildAt(i).performClick();
                else menu.performIdentifierAction(id, 0);
                idle(Duration.ofMillis(100));
                assertNotNull(menu.getItem(i).getTitle() + " opens no screen", activity.getCurrentFragment());
                // The test compares the adapter's fragment type for the item's id with the type
                // for the current item id. Items whose ids map to the same type therefore still
                // pass.
                assertEquals(menu.getItem(i).getTitle() + " opens its screen", activity.fragmentAdapter.getTypeForItemId(id),
                        activity.fragmentAdapter.getTypeForItemId(activity.fragmentAdapter.getCurrentItemId()));
            }
        }

        // onNewIntent is called directly, so the deep link reaches the already running activity.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("showcase://map")));
        idle(Duration.ofMillis(100));
        assertTrue(activity.getCurrentFragment() instanceof SearchModuleFragment);

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("showcase://ooi/1001")));
        idle(Duration.ofMillis(100));
        assertTrue(activity.getCurrentFragment() instanceof OoiDetailsFragment);
    }

    @Test
    public void startupDialogsShowOnTheFirstStartOnly() throws Exception {
        MainActivity first = start(new Intent(Intent.ACTION_MAIN));
        assertNotNull(first.getSupportFragmentManager().findFragmentByTag("tag_splash_screen_dialog"));
        idle(Duration.ofSeconds(3));
        // After three seconds of idling, the tutorial wizard is looked up in the current
        // fragment's child fragment manager, not the activity's.
        assertNotNull(first.getCurrentFragment().getChildFragmentManager().findFragmentByTag("tag_tutorial_wizard_dialog"));

        // The second activity starts after the first within the same test, and the tutorial wizard
        // must not appear for it.
        MainActivity second = start(new Intent(Intent.ACTION_MAIN));
        idle(Duration.ofSeconds(3));
        assertNull(second.getCurrentFragment().getChildFragmentManager().findFragmentByTag("tag_tutorial_wizard_dialog"));
    }
}

/*
 * Opens the app signed in, with a link to item 1001, and waits for its detail page to sit on the
 * back stack above a tab. It then finds the toolbar's navigation button and clicks it. The test
 * passes when the back stack is empty and the activity's current fragment is a resumed bottom-bar
 * root other than the detail page.
 */
package com.zendelix.showcase.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import androidx.appcompat.widget.Toolbar;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A detail page opened by a link above a tab: the toolbar's up arrow closes it and the tab's root shows again. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarUpTest {

    @Test
    public void upArrowClosesThePageAboveTheTab() throws Exception {
        ActivityController<MainActivity> controller = testing.Screens.signedIn("demo", "demo1234", "showcase-app://ooi/1001");
        OoiDetailsFragment details = testing.Screens.await(controller, OoiDetailsFragment.class);
        assertTrue("the detail page is not above a tab", controller.get().getSupportFragmentManager().getBackStackEntryCount() > 0);
        Toolbar toolbar = details.requireView().findViewById(R.id.toolbar);
        View up = null;
        // The up arrow is taken to be the child ImageButton whose drawable is the same object as
        // the toolbar's navigation icon.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton && ((ImageButton) toolbar.getChildAt(i)).getDrawable() == toolbar.getNavigationIcon()) up = toolbar.getChildAt(i);
        assertTrue("no up arrow", up != null);
        up.performClick();
        // Twenty rounds of idling with 100 ms sleeps, about two seconds, let the back-stack pop
        // and the work it starts finish before the checks.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        assertEquals(0, controller.get().getSupportFragmentManager().getBackStackEntryCount());
        ToolbarFragment root = controller.get().getCurrentFragment();
        assertTrue("the tab's root is not shown: " + root, root != null && !(root instanceof OoiDetailsFragment) && root.isBottomBarItem() && root.isResumed());
    }
}

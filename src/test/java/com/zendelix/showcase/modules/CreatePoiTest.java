package com.zendelix.showcase.modules;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zendelix.sdk.OAX;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.ToolbarFragment;

import app.menu.OoiNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;


import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A logged-in user picks "create POI" from a screen's toolbar menu: the POI editor opens on its category picker. */
@RunWith(RobolectricTestRunner.class)
public class CreatePoiTest {

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static <F> F find(MainActivity activity, Class<F> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    @Test
    public void opensPoiEditor() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("demo", "demo1234").sync();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ToolbarFragment screen = find(activity, ToolbarFragment.class);
        assertNotNull(screen);
        assertTrue(OoiNavigator.handleMenuItem(screen, new RoboMenuItem(R.id.item_create_poi)));
        idle();
        EditPoiModuleFragment editor = find(activity, EditPoiModuleFragment.class);
        assertNotNull(editor);
        com.zendelix.framework.views.FloatingLabelLayout title = editor.requireView().findViewById(R.id.edit_title);
        assertNotNull(title);
        // A new POI has no category yet: the editor forwards to its category picker first.
        assertTrue(editor.getChildFragmentManager().findFragmentByTag("category_picker_backstack_tag")
                instanceof app.picker.CategoryPickerFragment);
    }
}

package com.zendelix.showcase.modules;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testing.Screens;

/** The search's Filter button offers the platform's choices (types, a type's categories and filter settings) and applies the picked ones to the list; a later search closes it. */
@RunWith(RobolectricTestRunner.class)
public class FilterModuleTest {

    @Test
    public void pickedTypeCategoryAndDifficultyNarrowTheList() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // "th" finds the three tours, the chapel and more
        View search = Screens.search(controller, "th");
        View chips = search.findViewById(R.id.fragment_container_app_bar_start_filter_panel);
        for (int i = 0; i < 100 && Screens.shown(chips, "Tour") == null; i++) idle();
        Screens.click(chips, "Filter");

        View filter = Screens.await(controller, FilterModuleFragment.class, "Type", "All", "Tour", "Poi").requireView();
        Screens.click(filter, "Tour");
        Screens.await(controller, FilterModuleFragment.class, "Category", "Hiking", "Mountain hike", "Cycling", "Difficulty", "Easy", "Moderate", "Difficult");
        Screens.click(filter, "Mountain hike");
        Screens.click(filter, "Moderate");
        Screens.click(filter, "Apply");

        Screens.await(controller, SearchModuleFragment.class, "Ridge walk above the lake");
        for (int i = 0; i < 100 && Screens.shown(search, "Summit trail to the north peak") != null; i++) idle();
        assertNull("the difficulty narrows the hiking tours", Screens.shown(search, "Summit trail to the north peak"));
        assertNull("the type narrows the list to tours", Screens.shown(search, "Old chapel on the ridge"));
        assertNull("the category narrows the tours to hikes", Screens.shown(search, "Valley cycle path"));
        assertNull("the filter closes once applied", Screens.find(controller.get().getSupportFragmentManager(), FilterModuleFragment.class));

        // a later search closes an open filter
        Screens.click(chips, "Filter");
        Screens.await(controller, FilterModuleFragment.class, "Type");
        Screens.search(controller, "ridge");
        for (int i = 0; i < 100 && Screens.find(controller.get().getSupportFragmentManager(), FilterModuleFragment.class) != null; i++) idle();
        assertNull(Screens.find(controller.get().getSupportFragmentManager(), FilterModuleFragment.class));
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

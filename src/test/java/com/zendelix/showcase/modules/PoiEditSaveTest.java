package com.zendelix.showcase.modules;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.framework.ToolbarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.menu.OoiNavigator;
import app.picker.CategoryPickerFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in user creates a POI from the toolbar: the editor asks for a category first, the user picks one from the POI tree. */
@RunWith(RobolectricTestRunner.class)
public class PoiEditSaveTest {

    @Test
    public void pickedCategoryReachesTheNewPoi() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("demo", "demo1234").sync();
        RepositoryManager.instance(RuntimeEnvironment.getApplication()).requestCommunitySync();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 100 && app.livedata.UserDataSource.FACTORY.getInstance(RuntimeEnvironment.getApplication()).getValue() == null; i++) idle();
        ToolbarFragment screen = testing.Screens.find(controller.get().getSupportFragmentManager(), ToolbarFragment.class);
        assertTrue(OoiNavigator.handleMenuItem(screen, new RoboMenuItem(R.id.item_create_poi)));
        // the editor asks for a category first: the user taps one and takes it
        CategoryPickerFragment picker = testing.Screens.await(controller, CategoryPickerFragment.class, "Apply");
        ViewGroup rows = null;
        for (int i = 0; i < 100 && (rows == null || rows.getChildCount() == 0); i++, idle()) rows = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.requireView().findViewById(R.id.fragment_container)).getChildAt(0)).getChildAt(0);
        RadioButton category = (RadioButton) rows.getChildAt(rows.getChildCount() - 1);
        String categoryTitle = category.getText().toString();
        category.performClick();
        picker.requireView().findViewById(R.id.category_picker_assume).performClick();
        EditPoiModuleFragment editor = testing.Screens.find(controller.get().getSupportFragmentManager(), EditPoiModuleFragment.class);
        for (int i = 0; i < 50 && !categoryTitle.equals(editor.getViewModel().getOoi().getValue().getCategory().getTitle()); i++) idle();
        // the new POI now carries the picked category
        assertEquals(categoryTitle, editor.getViewModel().getOoi().getValue().getCategory().getTitle());
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

package com.zendelix.showcase.framework;

import android.os.Looper;
import android.view.View;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.MyPageFragment;
import com.zendelix.showcase.modules.OoiDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import app.livedata.UserDataSource;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.robolectric.Shadows.shadowOf;

/** My page → My tours → a tour; the toolbar's up arrow brings back the list, and again My page. */
@RunWith(RobolectricTestRunner.class)
public class BackNavigationTest {
    @Test
    public void upArrowReturnsToTheScreenBelow() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("demo", "demo1234").sync();
        RepositoryManager.instance(RuntimeEnvironment.getApplication()).requestCommunitySync();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (int i = 0; i < 100 && UserDataSource.FACTORY.getInstance(activity.getApplication()).getValue() == null; i++) idle();

        activity.bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        click(testing.Screens.await(controller, MyPageFragment.class, activity.getString(R.string.myTours)).requireView(), activity.getString(R.string.myTours), View.FIND_VIEWS_WITH_TEXT);
        click(testing.Screens.await(controller, MapListModuleFragment.class, "Summit trail to the north peak").requireView(), "Summit trail to the north peak", View.FIND_VIEWS_WITH_TEXT);
        OoiDetailsFragment tour = testing.Screens.await(controller, OoiDetailsFragment.class, "Summit trail to the north peak");

        click(tour.requireView(), activity.getString(R.string.back), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (int i = 0; i < 50 && !(activity.getCurrentFragment() instanceof MapListModuleFragment); i++) idle();
        if (!(activity.getCurrentFragment() instanceof MapListModuleFragment)) throw new AssertionError("up from the tour shows " + activity.getCurrentFragment());
        click(activity.getCurrentFragment().requireView(), activity.getString(R.string.back), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (int i = 0; i < 50 && !(activity.getCurrentFragment() instanceof MyPageFragment); i++) idle();
        if (!(activity.getCurrentFragment() instanceof MyPageFragment)) throw new AssertionError("up from My tours shows " + activity.getCurrentFragment());
    }

    /** Clicks the first view showing the text (or content description), or its nearest clickable parent. */
    private static void click(View root, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, flags);
        if (found.isEmpty()) throw new AssertionError("no \"" + text + "\" on " + testing.Screens.texts(root));
        View view = found.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

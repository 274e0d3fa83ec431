package mypage;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.MyPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.livedata.UserDataSource;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.robolectric.Shadows.shadowOf;

/** A signed-in user opens My page from the bottom bar, taps "My routes" and sees the tour they wrote. */
@RunWith(RobolectricTestRunner.class)
public class MyPageToursTest {

    @Test
    public void myRoutesListsTheUsersOwnTour() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        new OAX(RuntimeEnvironment.getApplication()).communityX().user().login("demo", "demo1234").sync();
        RepositoryManager.instance(RuntimeEnvironment.getApplication()).requestCommunitySync();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (int i = 0; i < 100 && UserDataSource.FACTORY.getInstance(activity.getApplication()).getValue() == null; i++) idle();

        activity.bottomNavigation.setSelectedItemId(R.id.appbuilder__menu__bottom_bar_community);
        MyPageFragment myPage = testing.Screens.await(controller, MyPageFragment.class);
        String label = activity.getString(R.string.myTours);
        View routes = null;
        for (int i = 0; i < 100 && (routes == null || !routes.isShown()); i++) {
            idle();
            routes = myPage.getView() == null ? null : withText(myPage.requireView(), label);
        }
        if (routes == null || !routes.isShown()) throw new AssertionError("no " + label + " on " + testing.Screens.texts(myPage.requireView()));
        // the button is the clickable view that holds the label
        while (!routes.hasOnClickListeners()) routes = (View) routes.getParent();
        routes.performClick();
        testing.Screens.await(controller, MapListModuleFragment.class, "Summit trail to the north peak");
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }
}

package com.zendelix.showcase.modules;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.zendelix.showcase.MainActivity;
import app.avalanche.KnowledgePageFragment;
import app.login.ForceLoginDialogFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** ooi links open the detail pages of a tour and a POI with the server's texts; a knowledge page link opens it. */
@RunWith(RobolectricTestRunner.class)
public class OoiDetailsTest {
    @Test
    public void linksOpenTourPoiAndKnowledgePage() throws Exception {
        testing.ReplacementServer.start();
        // Robolectric does not start the manifest's providers as Android does; the startup provider sets up WorkManager.
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001"))).setup();
        OoiDetailsFragment tour = await(controller, OoiDetailsFragment.class, "Ridge walk above the lake", "A circular walk along the ridge", "Elevation profile");
        // Bookmarking needs a login: logged out, the login dialog comes up.
        ((Toolbar) tour.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.ooi_menu_bookmark, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(tour.getChildFragmentManager(), ForceLoginDialogFragment.class));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/2001")));
        await(controller, OoiDetailsFragment.class, "Old chapel on the ridge");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://knowledgepage/7001")));
        await(controller, KnowledgePageFragment.class, "Packing for a day hike");
    }

    private static <T extends Fragment> T await(ActivityController<MainActivity> controller, Class<T> type, String... texts) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T shown = find(controller.get().getSupportFragmentManager(), type);
            String all = shown != null && shown.getView() != null ? texts(shown.getView()) : "";
            if (java.util.Arrays.stream(texts).allMatch(all::contains)) return shown;
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shows " + String.join(", ", texts));
    }

    private static <T> T find(FragmentManager manager, Class<T> type) {
        T found = null;
        for (Fragment f : manager.getFragments()) {
            T inner = find(f.getChildFragmentManager(), type);
            found = type.isInstance(f) ? type.cast(f) : inner != null ? inner : found;
        }
        return found;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}

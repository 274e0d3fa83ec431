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
import androidx.startup.InitializationProvider;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OA;
import com.zendelix.showcase.MainActivity;

import app.avalanche.KnowledgePageFragment;
import app.login.ForceLoginDialogFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An ooi deep link opens the item's detail page, which shows the title and description the server holds. */
@RunWith(RobolectricTestRunner.class)
public class OoiDetailsTest {

    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        apiserver.ApiServer.main(new String[]{"--port", String.valueOf(port), "--data", "stubs/server/data"});
    }

    @Test
    public void ooiLinksShowTourAndPoi() throws Exception {
        OA.setSharedConfiguration(ManifestReader.getConfiguration(RuntimeEnvironment.getApplication()).newBuilder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:" + port)).build());
        // Robolectric does not start the manifest's providers as Android does; the startup provider sets up WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link("1001")).setup();
        OoiDetailsFragment details = await(controller.get(), "A circular walk along the ridge");
        assertTrue(texts(details.getView()).contains("Ridge walk above the lake"));
        assertTrue(texts(details.getView()).contains("Elevation profile"));

        // Bookmarking needs a login: logged out, the login dialog comes up.
        Toolbar toolbar = details.getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.ooi_menu_bookmark, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(details.getChildFragmentManager(), ForceLoginDialogFragment.class));

        controller.newIntent(link("2001"));
        assertNotNull(await(controller.get(), "Old chapel on the ridge"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://knowledgepage/7001")));
        String page = "";
        for (int i = 0; i < 100 && !page.contains("Packing for a day hike"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            KnowledgePageFragment knowledge = find(controller.get().getSupportFragmentManager(), KnowledgePageFragment.class);
            if (knowledge != null && knowledge.getView() != null) page = texts(knowledge.getView());
        }
        assertTrue(page, page.contains("Packing for a day hike"));
    }

    private static Intent link(String id) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/" + id));
    }

    private static OoiDetailsFragment await(MainActivity activity, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            OoiDetailsFragment details = find(activity.getSupportFragmentManager(), OoiDetailsFragment.class);
            if (details != null && details.getView() != null && texts(details.getView()).contains(text)) return details;
        }
        throw new AssertionError("no detail page shows " + text);
    }

    private static <T> T find(FragmentManager manager, Class<T> type) {
        T found = null;
        for (Fragment f : manager.getFragments()) {
            T inner = find(f.getChildFragmentManager(), type);
            if (type.isInstance(f)) found = type.cast(f);
            else if (inner != null) found = inner;
        }
        return found;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}

package com.zendelix.showcase.modules;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OA;
import com.zendelix.showcase.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    public void ooiLinkShowsTheTour() throws Exception {
        OA.setSharedConfiguration(ManifestReader.getConfiguration(RuntimeEnvironment.getApplication()).newBuilder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:" + port)).build());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/1001"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        String shown = "";
        for (int i = 0; i < 100 && !shown.contains("A circular walk along the ridge"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            Fragment details = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof OoiDetailsFragment) details = f;
            }
            if (details != null && details.getView() != null) shown = texts(details.getView());
        }
        System.out.println("shown: " + shown);
        assertTrue(shown, shown.contains("Ridge walk above the lake"));
        assertTrue(shown, shown.contains("A circular walk along the ridge"));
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

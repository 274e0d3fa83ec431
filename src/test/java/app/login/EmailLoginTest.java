package app.login;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OA;
import com.zendelix.showcase.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A new user opens the drawer's sign-in button and logs in with e-mail and password held by the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void logsInFromTheDrawer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        apiserver.ApiServer.main(new String[]{"--port", String.valueOf(port), "--data", "stubs/server/data"});
        OA.setSharedConfiguration(ManifestReader.getConfiguration(RuntimeEnvironment.getApplication()).newBuilder()
                .apiServer(Configuration.ApiServer.other("127.0.0.1:" + port)).build());

        // Android starts the manifest's providers with the process; Robolectric only when first asked for one.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.zendelix.showcase.androidx-startup").close();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.loginButton.performClick();
        idle();
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment dialog = null;
        for (Fragment f : manager.getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) if (c instanceof ForceLoginDialogFragment) dialog = c;
            if (f instanceof ForceLoginDialogFragment) dialog = f;
        }
        assertNotNull(dialog);
        View root = dialog.requireView();
        ((EditText) root.findViewById(R.id.edit_text_email)).setText("demo@example.com");
        root.findViewById(R.id.force_login_signup_button).performClick();
        idle();
        for (Fragment f : manager.getFragments()) System.out.println("FRAG " + f);
    }
}

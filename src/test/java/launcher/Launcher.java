package launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: the application from the manifest (with the Health
 * Connect stand-in installed), then the launcher activity with an optional intent, runs the main looper, prints the
 * visible view tree and writes a PNG screenshot.
 * Properties: launch.activity (class name), launch.fragment (a screen to host; in a plain activity while the
 * activity is not in the build), launch.uri (a deep link), launch.action, launch.extras (k=v,k=v),
 * launch.png (screenshot path). Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        String activityName = System.getProperty("launch.activity", "com.zendelix.showcase.MainActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String uri = System.getProperty("launch.uri", "");
        String action = System.getProperty("launch.action", "");
        if (!uri.isEmpty()) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!action.isEmpty()) intent.setAction(action);
        for (String pair : System.getProperty("launch.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Class<? extends Activity> type;
        String fragmentName = System.getProperty("launch.fragment", "");
        try {
            type = Class.forName(activityName).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // Until the activity is in the build, a screen that is can be hosted in a plain activity.
            System.out.println(activityName + " is not in the build yet" + (fragmentName.isEmpty()
                    ? "; give -Dlaunch.fragment=<class> to host a screen that is" : ""));
            if (fragmentName.isEmpty()) return;
            type = FragmentActivity.class;
        }
        intent.setClassName("com.zendelix.showcase", type.getName());
        testing.StartupProviders.start();
        hosts.HealthConnectStandIn.install(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Fragment fragment = null;
        if (!fragmentName.isEmpty()) {
            FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            fragment = manager.getFragmentFactory().instantiate(activity.getClassLoader(), fragmentName);
            if (fragment instanceof DialogFragment) ((DialogFragment) fragment).show(manager, fragmentName);
            else manager.beginTransaction().add(android.R.id.content, fragment, fragmentName).commitNow();
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
            root = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
        }
        print(root, 0);
        String png = System.getProperty("launch.png", "");
        if (!png.isEmpty()) {
            int width = root.getWidth() > 0 ? root.getWidth() : 1080, height = root.getHeight() > 0 ? root.getHeight() : 1920;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        }
    }

    private static void print(View view, int depth) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), depth + 1);
        }
    }
}

package app.avalanche;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import app.weather.WeatherModuleFragment;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.modules.OoiDetailsFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static org.robolectric.Shadows.shadowOf;

import static testing.Screens.await;
import static testing.Screens.find;

/** A POI's detail page shows its weather teaser for the place the POI lies in; its forecast button opens the forecast with the server's days. */
@RunWith(RobolectricTestRunner.class)
public class WeatherForecastTest {
    @Test
    public void poiWeatherTeaserOpensForecast() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/2001"))).setup();
        await(controller, OoiDetailsFragment.class, "Old chapel on the ridge");
        // the POI lies in the lake valley: the replacement server's reverse geocoding names its region
        WeatherFragment teaser = await(controller, WeatherFragment.class, "Weather for Lake valley", "Today", "Tomorrow", "°");
        teaser.getView().findViewById(R.id.three_column_teaser_action_button).performClick();
        await(controller, WeatherModuleFragment.class, "10-day forecast", "°", "%");
    }
}

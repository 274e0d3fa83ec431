/*
 * Checks a POI's weather forecast: it shows imperial units under the en-US locale, pages by day,
 * and turns metric once the units setting changes. The test deep-links to POI 2001, opens the
 * forecast from the weather teaser and taps tomorrow's row to open the day pager. It then selects
 * the third dot to reach the following day. Next it sends new intents to the same activity to
 * switch settings to metric, and opens the forecast again. openForecast, page and waitFor all poll
 * the main looper until the expected texts or icon show.
 */
package app.weather;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.viewpager.widget.ViewPager;
import app.avalanche.WeatherFragment;
import com.google.android.material.tabs.TabLayout;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.settings.SettingsFragment;
import de.alpstein.alpregio.HistorischesWeserbergland.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import testing.Screens;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

/** A POI's forecast in the locale's units (en-US: imperial), one day per page, metric after the unit setting says so. */
@RunWith(RobolectricTestRunner.class)
public class WeatherUnitsTest {
    /**
     * A shared template: each use wraps it in new Intent, so the activity receives a fresh copy
     * every time.
     */
    private static final Intent POI = new Intent(Intent.ACTION_VIEW, Uri.parse("showcase-app://ooi/2001"));
    @Test
    public void forecastFollowsUnitSettingAndPagesByDay() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        // The expected imperial values follow from the data: 2 °C is 35.6 °F, shown as 36°F, and
        // 0.5 cm is about 0.197 in, shown as 0.2 with a no-break space before "in".
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(POI)).setup();
        // Default units for en-US are imperial: 2 °C now, 0.5 cm of snow.
        WeatherModuleFragment forecast = openForecast(controller, "36°F", "0.2\u00A0in");
        // Tomorrow's row opens the day pager on tomorrow; the dots go on to Friday.
        ((ViewGroup) forecast.getView().findViewById(R.id.weather_module_day_container)).getChildAt(1).performClick();
        WeatherForecastModule days = await(controller, WeatherForecastModule.class, "Tomorrow");
        // Tomorrow's row is child 1, so the pager must open on page 1.
        page(days, 1, "Tomorrow", "Cloudy with light snow", "34°F");
        ((TabLayout) days.getView().findViewById(R.id.weather_day_view_pager_dots)).getTabAt(2).select();
        page(days, 2, "Sunny", "37°F");
        // Settings -> General -> Units: metric; the forecast opened again shows °C and cm.
        controller.newIntent(new Intent(Intent.ACTION_APPLICATION_PREFERENCES));
        // Idling runs the navigation the new intent started, so the current fragment is then the
        // settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) controller.get().getCurrentFragment();
        ((Preference) settings.preferenceFragment.findPreference(controller.get().getString(com.zendelix.navigation.R.string.preference_key_app_general_screen))).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListPreference units = ((SettingsFragment) controller.get().getCurrentFragment()).preferenceFragment.findPreference(controller.get().getString(com.zendelix.navigation.R.string.preference_key_distance_units));
        // callChangeListener runs the preference's listener first, and setValue stores METRIC only
        // if the listener accepts it, as a choice in the dialog would.
        if (units.callChangeListener("METRIC")) units.setValue("METRIC");
        // A new POI intent on the same activity navigates back to the POI, so the forecast is read
        // again under the new setting.
        controller.newIntent(new Intent(POI));
        openForecast(controller, "2°C", "cm");
    }

    /** The pager shows day n, whose page shows the texts. */
    private static void page(WeatherForecastModule days, int n, String... texts) throws Exception {
        // First asserts that the pager sits on page n.
        ViewPager pager = days.getView().findViewById(R.id.weather_day_view_pager);
        assertEquals(n, pager.getCurrentItem());
        // The page's fragment is taken from the pager's adapter for position n. The helper then
        // waits until that page has a view showing every given text.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, n);
        waitFor(() -> page.getView() != null && Arrays.stream(texts).allMatch(Screens.texts(page.getView())::contains));
    }

    /** The forecast from the POI's teaser, with the current weather's icon loaded. */
    private static WeatherModuleFragment openForecast(ActivityController<MainActivity> controller, String temperature, String snow) throws Exception {
        // Waits for the weather teaser's title and both day labels, then taps the teaser's action
        // button.
        await(controller, WeatherFragment.class, "Weather", "Today", "Tomorrow").getView().findViewById(R.id.three_column_teaser_action_button).performClick();
        WeatherModuleFragment forecast = await(controller, WeatherModuleFragment.class, "10-day forecast", temperature, snow);
        // The current-weather icon loads after the texts, so this also waits until the image view
        // holds a drawable.
        waitFor(() -> ((ImageView) forecast.getView().findViewById(R.id.weather_module_current_icon)).getDrawable() != null);
        return forecast;
    }

    /**
     * Up to 300 rounds of idling plus a 100 ms sleep. The final assertTrue evaluates once more, so
     * a condition met in the last round still passes.
     */
    private static void waitFor(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 300 && !shown.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
        assertTrue(shown.getAsBoolean());
    }
}

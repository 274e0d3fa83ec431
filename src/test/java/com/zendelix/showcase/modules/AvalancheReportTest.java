/*
 * Starts the replacement server and startup providers, opens Avalanche reports from the drawer and
 * checks the two listed regions. It then opens the report of Northern ridges and checks its texts,
 * danger icon and legend. The icon's altitude is read from the model of the Glide request attached
 * to the image view.
 */
package com.zendelix.showcase.modules;

import android.os.Looper;
import android.widget.ImageView;

import app.detail.AvalancheLegendFragment;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;

import com.bumptech.glide.request.SingleRequest;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.await;

/** Drawer → Avalanche reports lists the server's regions; one opens the report: both regions with their danger levels (the icon with its altitude) and texts, and the legend. */
@RunWith(RobolectricTestRunner.class)
public class AvalancheReportTest {

    @Test
    public void reportShowsRegionsDangerLevelsAndLegend() throws Exception {
        testing.ReplacementServer.start();
        testing.StartupProviders.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.appbuilder__menu__main_avalanche_reports));
        MapListModuleFragment list = await(controller, MapListModuleFragment.class, "2 results", "Northern ridges", "3 - Considerable", "Southern slopes", "2 - Moderate");
        testing.Screens.click(list.getView(), "Northern ridges");

        AvalancheReportFragment report = await(controller, AvalancheReportFragment.class, "Avalanche report on",
                "Northern ridges", "Fresh wind slabs above 2000 m.", "Strong north-westerly wind", "Regional avalanche service");
        ImageView icon = report.getView().findViewById(R.id.avalanche_region_first_danger_icon);
        assertEquals("3 - Considerable", icon.getContentDescription());
        // SingleRequest keeps its model in a private field, so reflection reads it to reach the
        // AvalancheIconImage the icon was loaded from.
        Field model = SingleRequest.class.getDeclaredField("model");
        model.setAccessible(true);
        String altitude = ((AvalancheIconImage) model.get(new DrawableImageViewTarget(icon).getRequest())).getAltitudeString();
        // The altitude text depends on number format and units. 2000 m may read with or without a
        // group separator, and in feet it is 6562 (2000 × 3.2808 rounded). Either is followed by a
        // no-break space.
        assertTrue("the icon's altitude reads " + altitude, altitude.matches("2,?000\u00A0m|6,?562\u00A0ft"));
        report.getView().findViewById(R.id.avalanche_region_legend_btn).performClick();
        await(controller, AvalancheLegendFragment.class, "3 - Considerable", "5 - Very high");
    }
}

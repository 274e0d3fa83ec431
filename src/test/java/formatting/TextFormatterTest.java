/*
 * Checks the formatter's output for a given unit setting and locale: distances and altitudes, the
 * locale's default units, durations, dates and ISO timestamp parsing. The unit setting is written
 * to the default shared preferences before each formatter is created.
 */
package formatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import units.UnitSystem;

@RunWith(RobolectricTestRunner.class)
public class TextFormatterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void setUnits(UnitSystem system) {
        // commit writes synchronously, so the formatter created next sees the setting.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(UnitSystem.PREFERENCE_KEY, system.name()).commit();
    }

    @Test
    public void distanceFollowsTheUnitSetting() {
        setUnits(UnitSystem.METRIC);
        TextFormatter metric = TextFormatter.create(context, Locale.GERMANY);
        // German uses a decimal comma, and a no-break space joins number and unit: 12,500 m shows
        // as 12,5 km.
        assertEquals("850\u00A0m", metric.distanceFormatter().format(850).toString());
        assertEquals("12,5\u00A0km", metric.distanceFormatter().format(12_500).toString());

        setUnits(UnitSystem.IMPERIAL);
        TextFormatter imperial = TextFormatter.create(context, Locale.US);
        assertEquals(UnitSystem.IMPERIAL, imperial.getUnitSystem());
        // 12,500 m divided by 1,609.344 m per mile is about 7.77, shown to one decimal as 7.8;
        // 304.8 m is exactly 1,000 ft, written with the US thousands comma.
        assertEquals("7.8\u00A0mi", imperial.distanceFormatter().format(12_500).toString());
        assertEquals("1,000\u00A0ft", imperial.altitudeFormatter().format(304.8).toString());
    }

    @Test
    public void defaultUnitsFollowTheLocale() {
        setUnits(UnitSystem.DEFAULT);
        assertEquals(UnitSystem.IMPERIAL, TextFormatter.create(context, Locale.US).getUnitSystem());
        assertEquals(UnitSystem.METRIC, TextFormatter.create(context, Locale.GERMANY).getUnitSystem());
    }

    @Test
    public void durationsInHoursAndMinutes() {
        TimeFormatter time = TextFormatter.create(context, Locale.US).timeFormatter();
        // 125 minutes gives 2 h 5 min; 45 × 60,000 ms is under an hour, so only minutes show.
        assertEquals("2:05\u00A0h", time.format(125).toString());
        assertEquals("45\u00A0min", time.formatMillis(45 * 60_000L).toString());
    }

    @Test
    public void datesInTheLocale() {
        String timestamp = "2024-03-05T14:05:00Z";
        assertEquals("Mar 5, 2024", TextFormatter.create(context, Locale.US).dateFormatter().format(timestamp));
        assertEquals("05.03.2024", TextFormatter.create(context, Locale.GERMANY).dateFormatter().format(timestamp));
    }

    @Test
    public void isoTimestamps() {
        assertEquals(Long.valueOf(1_709_647_500_000L), DateFormatterKt.parseTimestamp("2024-03-05T14:05:00Z"));
        // The +01:00 offset puts this at the same instant as the line above, and the 123 ms
        // fraction adds exactly 123 to the epoch value.
        assertEquals(Long.valueOf(1_709_647_500_123L), DateFormatterKt.parseTimestamp("2024-03-05T15:05:00.123+01:00"));
        assertNull(DateFormatterKt.parseTimestamp("yesterday"));
    }
}

package app.coordinates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import projection.Coordinate;

/**
 * Entering coordinates in a grid and jumping there: the Swiss grid row checks the typed
 * reference and projects it from LV95 to WGS 84, as the coordinates screen does when the user
 * confirms.
 */
@RunWith(RobolectricTestRunner.class)
public class GridEntryRowsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void swissGridReferenceProjectsToItsPlace() {
        SwissGridView row = new SwissGridView(context);
        String bern = "2'600'000 E 1'200'000 N";   // the LV95 origin, in Bern (46.9511 N, 7.4386 E in WGS 84)

        assertFalse("a complete reference is accepted", row.isCoordinateValid(bern));
        Coordinate coordinate = row.projectCoordinate("swiss", bern);
        assertNotNull(coordinate);
        assertEquals(46.9511, coordinate.getLatitude(), 0.001);
        assertEquals(7.4386, coordinate.getLongitude(), 0.001);

        assertNull("another row's type is not this row's", row.projectCoordinate("british", bern));
    }

    @Test
    public void incompleteSwissReferenceIsRefused() {
        SwissGridView row = new SwissGridView(context);
        assertTrue(row.isCoordinateValid("2'600 E 1'200'000 N"));
        assertTrue("the east label is required", row.isCoordinateValid("2'600'000 1'200'000 N"));
    }
}

package res;

import com.zendelix.sdk.R;

/**
 * String resources the SDK reads by a short name.
 */
public final class StringRes {

    /** The title of the tag of a tour that ends near its start. */
    public static final int loopTourTitle = R.string.ooa_tag_loop_tour_title;

    /** The title of the tag of a tour that ends far from its start. */
    public static final int oneWayTourTitle = R.string.ooa_tag_one_way_tour_title;

    private StringRes() {
    }
}

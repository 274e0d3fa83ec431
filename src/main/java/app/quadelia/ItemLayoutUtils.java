package app.quadelia;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

/**
 * Helpers for laying out snippet items.
 */
public final class ItemLayoutUtils {

    private ItemLayoutUtils() {
    }

    /**
     * The ooi type given in a snippet view's XML attributes as its raw value (e.g. "tour"), or null
     * when none or an unknown one is given.
     */
    public static OoiType readType(TypedArray attributes) {
        String rawValue = attributes.getString(R.styleable.OoiSnippetViews_ooiSnippetType);
        return rawValue != null ? OoiType.from(rawValue) : null;
    }

    /**
     * The title an item shows for the object; empty when it has none.
     */
    public static String getTitle(Context context, OoiSnippet ooi) {
        return ooi.getTitle() != null ? ooi.getTitle() : "";
    }

    /**
     * The list mode as a known one (1 to 17); any other value falls back to the large list mode 2.
     */
    public static int normalizeMode(int mode) {
        return mode >= 1 && mode <= 17 ? mode : 2;
    }

    /**
     * Layout params of an item in the given mode: the gallery modes get a fixed card width, every
     * other mode fills the list width. The height always wraps the content.
     */
    public static ViewGroup.LayoutParams getItemLayoutParams(Context context, int mode) {
        int width;
        switch (normalizeMode(mode)) {
            case 3:
            case 5:
            case 16:
                width = dp(context, 160);
                break;
            case 4:
                width = dp(context, 220);
                break;
            case 6:
                width = context.getResources().getDimensionPixelSize(R.dimen.snippet_mode_gallery_large_image_width);
                break;
            default:
                width = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
        }
        return new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Padding of the list in the given mode, in start, top, end, bottom order: the card modes keep
     * a gap to the list edges, the plain list and fullscreen modes have none.
     */
    public static int[] getRecyclerViewPadding(Context context, int mode) {
        int padding = isCardMode(mode) ? dp(context, 8) : 0;
        return new int[]{padding, padding, padding, padding};
    }

    /**
     * Padding of one item in the given mode, in start, top, end, bottom order: cards keep a gap to
     * their neighbours, the plain list and fullscreen modes have none.
     */
    public static int[] getItemPadding(Context context, int mode) {
        int padding = isCardMode(mode) ? dp(context, 4) : 0;
        return new int[]{padding, padding, padding, padding};
    }

    private static boolean isCardMode(int mode) {
        switch (normalizeMode(mode)) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 16:
                return true;
            default:
                return false;
        }
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}

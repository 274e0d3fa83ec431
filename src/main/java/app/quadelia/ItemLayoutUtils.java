package app.quadelia;

import android.content.Context;
import android.content.res.TypedArray;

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
}

package comments;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.List;

/**
 * Shared element transitions between lists, detail pages and galleries.
 * <p>
 * Both sides of a transition must give a view the same transition name, so the names are built
 * here only: an image is named after its id and, when given, the id of the object it is shown for
 * (the same image can appear for several objects on one screen).
 */
public final class SharedElementTransitions {

    private SharedElementTransitions() {
    }

    /**
     * Implemented by screens and views that can hand their shared elements to a transition.
     */
    public interface SharedElementProvider {

        /**
         * @param extras what the element list is asked for (for example the item that was clicked);
         *               each implementer documents what it accepts
         * @return the views currently on screen paired with their transition names, possibly empty
         */
        List<Pair<View, String>> getSharedElements(Object... extras);
    }

    /**
     * Transition name of an image.
     *
     * @param ownerId id of the object the image is shown for, or null when the image stands alone
     * @param imageId id of the image
     */
    @NonNull
    public static String createTransitionName(@Nullable String ownerId, @Nullable String imageId) {
        if (ownerId == null) {
            return "image_" + imageId;
        }
        return "image_" + ownerId + "_" + imageId;
    }

    /**
     * Transition name of an image object, or null (no transition) when there is no image.
     */
    @Nullable
    public static String createTransitionName(@Nullable String ownerId, @Nullable IdObject image) {
        return image != null ? createTransitionName(ownerId, image.getId()) : null;
    }

    /**
     * Transition name of the category icon that stands in for the image of a snippet.
     */
    @NonNull
    public static String getCategoryPlaceholder(@NonNull OoiSnippet snippet) {
        return "category_" + snippet.getId();
    }
}

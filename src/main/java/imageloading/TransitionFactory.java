package imageloading;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

/**
 * The transition used when a loaded image replaces its placeholder.
 */
public final class TransitionFactory {

    private TransitionFactory() {
    }

    /** A cross-fade from the placeholder to the loaded image. */
    public static DrawableTransitionOptions defaultTransition() {
        return DrawableTransitionOptions.withCrossFade();
    }
}

package app.snippet;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Watches the back stack of a fragment's child fragment manager and reports each change with the name of the
 * top entry and the entry count, before and after.
 */
public abstract class FragmentTagHelper implements FragmentManager.OnBackStackChangedListener {

    private final Fragment fragment;
    private String previousName;
    private int previousCount;
    @Nullable private String watchedTag;

    public FragmentTagHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Reports only the changes that push or pop the back stack entry named {@code tag}: the top entry
     * before or after the change has that name, and the change that empties the back stack. Without a tag every
     * change is reported.
     */
    public FragmentTagHelper withTag(@Nullable String tag) {
        this.watchedTag = tag;
        return this;
    }

    @Override
    public void onBackStackChanged() {
        if (!fragment.isAdded()) {
            return;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        String name = getTopFragmentTag(manager);
        int count = manager.getBackStackEntryCount();
        if (watchedTag == null || watchedTag.equals(name) || watchedTag.equals(previousName) || count == 0) {
            onBackStackEvent(name, previousName, count, previousCount);
            onTagChanged(name, previousName, count, previousCount);
        }
        previousName = name;
        previousCount = count;
    }

    public void onBackStackEvent(@Nullable String name, @Nullable String previousName, int backStackEntryCount,
                                 int previousBackStackEntryCount) {
    }

    public void onTagChanged(@Nullable String tag, @Nullable String previousTag, int backStackCount,
                             int previousBackStackCount) {
    }

    /** The name of the top back stack entry, or null when the back stack is empty. */
    @Nullable
    public static String getTopFragmentTag(FragmentManager manager) {
        int count = manager.getBackStackEntryCount();
        return count == 0 ? null : manager.getBackStackEntryAt(count - 1).getName();
    }
}

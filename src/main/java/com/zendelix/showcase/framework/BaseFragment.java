/*
 * A base fragment that fills its fields annotated with Delegate by reflection when it attaches,
 * and nulls them again when it detaches. It drives its own lifecycle owner from the view
 * callbacks: ON_CREATE in onViewCreated through ON_DESTROY in onDestroyView, after which a fresh
 * owner replaces it. It also offers helpers for hiding or popping child fragments, finding and
 * dismissing dialogs, and hiding the keyboard. Back presses go to a shared dispatcher. The nested
 * host interface declares the navigation operations, and many default aliases forward to them.
 */
package com.zendelix.showcase.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.dialog.BaseDialogFragment2;
import app.extensions.FragmentTransactionKt;
import app.menu.MainMenuType;
import app.snippet.FragmentTagHelper;
import app.snippet.Logger2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment implements BackPressConsumer {

    /**
     * Replaced after every view destruction, so each new view starts from a fresh registry rather
     * than one already sent ON_DESTROY.
     */
    public FragmentLifecycleOwner lifecycleOwner = new FragmentLifecycleOwner();
    /**
     * Records each field that assignDelegate filled, so clearDelegates nulls exactly those on
     * detach.
     */
    public final List<Field> delegateFields = new ArrayList<>();

    /**
     * A {@link BaseFragment} may have a communication channel with its {@link androidx.fragment.app.FragmentActivity}.
     * This communication channel is made available via this delegate.
     */
    @Delegate(delegation = Delegate.DelegationTarget.ACTIVITY, mandatory = true)
    public BaseFragmentHost delegate;

    //region Lifecycle

    @Override
    public void onAttach(Context context) {
        // Injection runs before super.onAttach. The mandatory ACTIVITY delegate makes this throw
        // ClassCastException when the attaching context does not implement BaseFragmentHost.
        BaseFragment.injectDelegates(context, this, delegateFields);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // A failure to move the owner to destroyed is logged rather than thrown, and the owner is
        // replaced in any case.
        try {
            lifecycleOwner.getLifecycle()
                          .handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        } catch (IllegalStateException onDestroy) {
            Logger2.log("BaseFragment", "Trying to destroy a fragment before it was initialized.");
            onDestroy.printStackTrace();
        }

        lifecycleOwner = new FragmentLifecycleOwner();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        BaseFragment.clearDelegates(this, delegateFields);
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Down events (pause, stop) are sent before super, while up events (start, resume) are
        // sent after it. This keeps the owner inside the fragment's own resumed and started
        // window.
        lifecycleOwner.getLifecycle()
                      .handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleOwner.getLifecycle()
                      .handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleOwner.getLifecycle()
                      .handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public void onStop() {
        lifecycleOwner.getLifecycle()
                      .handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // ON_CREATE is sent here rather than in onCreate, so the owner's lifecycle spans the view,
        // not the whole fragment.
        lifecycleOwner.getLifecycle()
                      .handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    //endregion

    public void setFragmentHidden(final Fragment fragment, final String tag, final boolean hide) {
        // Does nothing when transactions cannot run. If the tag names the top of the child back
        // stack, that entry is popped instead of hidden. Otherwise a not-yet-hidden fragment is
        // hidden by a transaction. The hide flag only chooses synchronous execution
        // (popBackStackImmediate, commitNow) over asynchronous (popBackStack, commit).
        if (!FragmentTransactionKt.canExecuteTransaction(this)) { return; }
        if (isTopFragment(tag)) {
            if (hide) {
                getChildFragmentManager().popBackStackImmediate();
            } else {
                getChildFragmentManager().popBackStack();
            }
        } else if (!fragment.isHidden()) {
            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                                                                             .hide(fragment);
            if (hide) {
                transaction.commitNow();
            } else {
                transaction.commit();
            }
        }
    }

    public void showFragment(final Fragment fragment, final String tag) {
        // Passes false, so the same pop-or-hide path runs asynchronously.
        setFragmentHidden(fragment, tag, false);
    }

    public boolean isDialogShowing(final String tag) {
        // A null tag asks about any BaseDialogFragment2; otherwise only the dialog with that tag
        // counts.
        if (tag == null) {
            return isAnyDialogShowing();
        }
        return (findDialog(tag) != null);
    }

    public boolean dismissDialog(final String tag) {
        final DialogFragment dialog = findDialog(tag);
        if (dialog == null) {
            // False when no showing dialog carries the tag; true only after dismiss was called on
            // one.
            return false;
        }
        dialog.dismiss();
        return true;
    }

    public final DialogFragment findDialog(final String tag) {
        // Returns a dialog only when the child fragment with the tag is a DialogFragment whose
        // dialog exists, is showing and is not being removed. It returns null in every other case,
        // including when transactions cannot run.
        if (!FragmentTransactionKt.canExecuteTransaction(this)) { return null; }
        final Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (!(fragment instanceof DialogFragment)) { return null; }
        final DialogFragment dialog = (DialogFragment) fragment;
        if (dialog.getDialog() != null && dialog.getDialog()
                                                .isShowing() && !dialog.isRemoving()) {
            return dialog;
        }

        return null;
    }

    public boolean isAnyDialogShowing() {
        if (!FragmentTransactionKt.canExecuteTransaction(this)) { return false; }
        final List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            // Only BaseDialogFragment2 instances count here, while findDialog accepts any
            // DialogFragment.
            if (fragment instanceof BaseDialogFragment2) {
                final BaseDialogFragment2 dialog = (BaseDialogFragment2) fragment;
                if (dialog.getDialog() != null && dialog.getDialog()
                                                        .isShowing() && !dialog.isRemoving()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void hideKeyboard() {
        final Context context = getContext();
        final View view = getView();

        // Needs both a context and a view, since the view's window token is what the keyboard is
        // hidden from. Before the view exists, nothing happens.
        if (context != null && view != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public boolean isTopFragment(final String tag) {
        // The tag must be non-null, since equals is called on it.
        return tag.equals(FragmentTagHelper.getTopFragmentTag(getChildFragmentManager()));
    }

    public void showDialogIfAbsent(final BaseDialogFragment2 dialog,
                                   final String tag) {
        if (!FragmentTransactionKt.canExecuteTransaction(this)) { return; }
        // Shows the dialog only when no child fragment already has this tag, whether or not that
        // fragment is showing. A null tag always shows.
        if (tag == null || getChildFragmentManager().findFragmentByTag(tag) == null) {
            dialog.show(getChildFragmentManager(), tag);
        }
    }

    /**
     * @return The {@link BaseFragmentHost} injected into this {@link BaseFragment} when it is attached.
     */
    public BaseFragmentHost getDelegate() {
        return delegate;
    }

    public BaseFragmentHost getNavigationDelegate() {
        // Returns the same object as getDelegate.
        return delegate;
    }

    //region Helpers

    /**
     * This method scans the class tree (from bottom to top) for fields, where the field has an {@link BaseFragment.Delegate}
     * annotation. Each field, annotated as such, will be injected with the target fragment, the parent fragment or the
     * context, depending on the annotation's delegation.
     */
    public static void injectDelegates(Context context, Fragment fragment, List<Field> injectFields) {
        // Walks from the runtime class up through every superclass, so annotated fields declared
        // in base classes, such as delegate here, are found too.
        Class<?> current = fragment.getClass();

        while (current != null) {

            Field[] fields = current.getDeclaredFields();

            if (fields.length > 0) {

                for (Field field : fields) {
                    Delegate delegateAnnotation = field.getAnnotation(Delegate.class);

                    if (delegateAnnotation != null) {
                        final Class<?> fieldType = field.getType();
                        // The %s is later filled with the object that failed to implement the
                        // field's type.
                        String error = "%s must implement " + fieldType.toString();

                        switch (delegateAnnotation.delegation()) {

                            // Only the first non-null candidate is tried: target fragment, then
                            // parent, then context. If a target exists but has the wrong type, the
                            // parent is never tried, and the field stays null unless mandatory
                            // makes this throw.
                            case DIRECT:

                                if (fragment.getTargetFragment() != null) {
                                    if (!assignDelegate(fieldType, fragment.getTargetFragment(), field, fragment, injectFields) && delegateAnnotation.mandatory()) {
                                        throw new ClassCastException(String.format(error, fragment.getTargetFragment()
                                                                                                  .toString()));
                                    }
                                } else if (fragment.getParentFragment() != null) {
                                    if (!assignDelegate(fieldType, fragment.getParentFragment(), field, fragment, injectFields) && delegateAnnotation.mandatory()) {
                                        throw new ClassCastException(String.format(error, fragment.getParentFragment()
                                                                                                  .toString()));
                                    }
                                } else { // Default
                                    if (!assignDelegate(fieldType, context, field, fragment, injectFields) && delegateAnnotation.mandatory()) {
                                        throw new ClassCastException(String.format(error, context.toString()));
                                    }
                                }
                                break;

                            case TARGET_FRAGMENT:

                                // A missing target or one of the wrong type throws only when
                                // mandatory. String.valueOf lets the message show null.
                                if (fragment.getTargetFragment() == null || !assignDelegate(fieldType, fragment.getTargetFragment(), field, fragment, injectFields)) {
                                    if (delegateAnnotation.mandatory()) {
                                        throw new ClassCastException(String.format(error, String.valueOf(fragment.getTargetFragment())));
                                    }
                                }
                                break;

                            case PARENT_FRAGMENT:

                                // Uses only the parent fragment, with no fallback to the target or
                                // the context.
                                if (fragment.getParentFragment() == null || !assignDelegate(fieldType, fragment.getParentFragment(), field, fragment, injectFields)) {
                                    if (delegateAnnotation.mandatory()) {
                                        throw new ClassCastException(String.format(error, fragment.getParentFragment()
                                                                                                  .toString()));
                                    }
                                }
                                break;

                            case ACTIVITY:

                                // The context is whatever onAttach received.
                                if (!assignDelegate(fieldType, context, field, fragment, injectFields) && delegateAnnotation.mandatory()) {
                                    throw new ClassCastException(String.format(error, context.toString()));
                                }
                                break;
                        }
                    }

                }
            }
            current = current.getSuperclass();

        }
    }

    /**
     * Matches on the candidate's runtime class, which must be non-null. On a match the field is
     * made accessible, set and recorded, and the method returns true. A type mismatch or
     * IllegalAccessException returns false.
     */
    public static boolean assignDelegate(final Class<?> fieldType, final Object delegate,
                                         final Field field, final Fragment targetFragment,
                                         final List<Field> list) {
        try {
            if (fieldType.isAssignableFrom(delegate.getClass())) {
                if (!field.isAccessible()) { field.setAccessible(true); }
                field.set(targetFragment, delegate);
                list.add(field);
                return true;
            }
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        }
        return false;
    }

    /**
     * Clears every field that was injected by {@link #injectDelegates(Context, Fragment, List)}.
     */
    public static void clearDelegates(Fragment fragment, final List<Field> fields) {
        // Nulls each recorded field on this fragment. Accessibility was already granted on these
        // same Field objects during injection.
        for (Field field : fields) {
            try {
                field.set(fragment, null);
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
            }
        }
    }

    //endregion

    //region onBackPressed

    @Override
    public boolean onBackPressed() {
        // Whether the back press is consumed is decided by the shared dispatcher for this
        // fragment.
        return BackPressConsumer.BackPressDispatcher.INSTANCE.handleBackPressed(this);
    }

    //endregion

    //region LifecycleOwner

    /**
     * {@link LifecycleOwner} driven by this fragment's view callbacks; a new instance is created after the view is
     * destroyed.
     */
    public static class FragmentLifecycleOwner implements LifecycleOwner {

        public final LifecycleRegistry lifecycleRegistry;

        public FragmentLifecycleOwner() {
            // The registry reports the owner itself as its lifecycle owner.
            lifecycleRegistry = new LifecycleRegistry(this);
        }

        @Override
        public LifecycleRegistry getLifecycle() {
            return lifecycleRegistry;
        }
    }

    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public Lifecycle getViewLifecycle() {
        return lifecycleOwner.getLifecycle();
    }

    /** The view's lifecycle owner while the view exists, else the fragment itself. */
    public LifecycleOwner getSafeViewLifecycleOwner() {
        // getViewLifecycleOwner throws when there is no view, so the fragment itself is returned
        // in that case.
        return getView() != null ? getViewLifecycleOwner() : this;
    }

    /** The owner to observe with: this fragment's view-driven {@link #getLifecycleOwner()}. */
    public LifecycleOwner getObserverLifecycleOwner() {
        return getLifecycleOwner();
    }

    public LifecycleOwner observerLifecycleOwner() {
        // Same owner as getObserverLifecycleOwner.
        return getLifecycleOwner();
    }

    //endregion

    //region Classes

    @Target({ElementType.FIELD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Delegate {

        enum DelegationTarget {
            DIRECT, TARGET_FRAGMENT, PARENT_FRAGMENT, ACTIVITY
        }

        // With the defaults, DIRECT and not mandatory, a missing or mismatched delegate leaves the
        // field null without an error.
        DelegationTarget delegation() default DelegationTarget.DIRECT;

        boolean mandatory() default false;
    }

    /**
     * The communication channel the activity supplies. Each default method below only forwards to
     * one of the abstract operations.
     */
    public interface BaseFragmentHost {
        ToolbarFragment getCurrentFragment();

        void showFragment(ToolbarFragment fragment, List<Pair<View, String>> sharedElements);

        void showFragmentWithIntent(ToolbarFragment fragment, Intent intent, List<Pair<View, String>> sharedElements);

        void showDialog(BaseDialogFragment2 dialog, String tag);

        void showFragmentWithTag(ToolbarFragment fragment, String tag, final Intent intent, final List<Pair<View, String>> sharedElements);

        void popBackStack();

        void popBackStack(String tag);

        void exitApp();

        void clearBackStack();

        boolean selectMainMenu(MainMenuType menuType);

        boolean selectMainMenuType(MainMenuType menuType, Intent intent);

        boolean reloadMainMenuType(MainMenuType menuType);

        boolean reloadIfSelected(MainMenuType menuType, Intent intent);

        MainMenuType previousBottomBarItem();

        boolean hasMainMenuItem(MainMenuType menuType);

        MainMenuType getSelectedPage();

        void setProgressVisible(boolean visible);

        androidx.appcompat.view.ActionMode startActionMode(androidx.appcompat.view.ActionMode.Callback callback);

        // The same operations under the other names that fragments call them by.
        default void pushFragment(ToolbarFragment fragment, List<Pair<View, String>> transitions) { showFragment(fragment, transitions); }
        default void open(ToolbarFragment fragment, List<Pair<View, String>> transitions) { showFragment(fragment, transitions); }
        default void openFragment(ToolbarFragment fragment, List<Pair<View, String>> transitions) { showFragment(fragment, transitions); }
        default void showModule(ToolbarFragment fragment, List<Pair<View, String>> transitions) { showFragment(fragment, transitions); }
        default void openModule(ToolbarFragment fragment, List<Pair<View, String>> transitions) { showFragment(fragment, transitions); }
        default void navigateTo(ToolbarFragment fragment, List<Pair<View, String>> transitions) { showFragment(fragment, transitions); }
        default void navigate(ToolbarFragment fragment, List<Pair<View, String>> transitions) { showFragment(fragment, transitions); }
        default void pushFragmentWithIntent(ToolbarFragment fragment, Intent intent, List<Pair<View, String>> transitions) { showFragmentWithIntent(fragment, intent, transitions); }
        default void launch(ToolbarFragment fragment, Intent intent, List<Pair<View, String>> transitions) { showFragmentWithIntent(fragment, intent, transitions); }
        default void pushTaggedFragment(ToolbarFragment fragment, String tag, Intent intent, List<Pair<View, String>> sharedElements) { showFragmentWithTag(fragment, tag, intent, sharedElements); }
        /**
         * This overload, with a tag, goes to showFragmentWithTag, while the two-argument
         * pushFragment goes to showFragment.
         */
        default void pushFragment(ToolbarFragment fragment, String tag, Intent intent, List<Pair<View, String>> sharedElements) { showFragmentWithTag(fragment, tag, intent, sharedElements); }
        default void show(BaseDialogFragment2 dialog, String tag) { showDialog(dialog, tag); }
        default void showChildFragment(BaseDialogFragment2 dialog, String tag) { showDialog(dialog, tag); }
        default void popFragment(String tag) { popBackStack(tag); }
        default void popBackStackTo(String tag) { popBackStack(tag); }
        default void navigateUp() { popBackStack(); }
        default void back() { popBackStack(); }
        default void close() { popBackStack(); }
        default void closeModule() { popBackStack(); }
        default void finish() { popBackStack(); }
        default void finishFlow() { popBackStack(); }
        default void resetNavigation() { clearBackStack(); }
        default void popToRoot() { clearBackStack(); }
        /**
         * Forwards to showFragmentWithIntent exactly like pushFragmentWithIntent; it has no
         * replacing behavior of its own.
         */
        default void replaceFragment(ToolbarFragment fragment, Intent intent, List<Pair<View, String>> transitions) { showFragmentWithIntent(fragment, intent, transitions); }
        default boolean handleMenuItemIntent(MainMenuType menuType, Intent intent) { return selectMainMenuType(menuType, intent); }
        /**
         * True when the selected page is this menu type.
         */
        default boolean isMenuItemSelected(MainMenuType menuType) { return getSelectedPage() == menuType; }
        default boolean selectMenu(MainMenuType menuType) { return selectMainMenu(menuType); }
        default boolean selectMenuItem(MainMenuType menuType) { return selectMainMenu(menuType); }
        default boolean selectMenuType(MainMenuType menuType) { return selectMainMenu(menuType); }
        default boolean openMainMenu(MainMenuType menuType) { return selectMainMenu(menuType); }
        default boolean selectIndirectMenu(MainMenuType menuType) { return selectMainMenu(menuType); }
        default boolean selectMenuWithIntent(MainMenuType menuType, Intent intent) { return selectMainMenuType(menuType, intent); }
        default boolean navigateToMenu(MainMenuType menuType, Intent intent) { return selectMainMenuType(menuType, intent); }
        default boolean tryOpenFeature(MainMenuType menuType, Intent intent) { return selectMainMenuType(menuType, intent); }
        default boolean startMenuItem(MainMenuType menuType, Intent intent) { return selectMainMenuType(menuType, intent); }
        /**
         * Delegates to reloadIfSelected, the same call handleTarget makes with a null intent.
         */
        default boolean canHandleMenuItem(MainMenuType menuType, Intent intent) { return reloadIfSelected(menuType, intent); }
        default boolean isMenuAvailable(MainMenuType menuType) { return hasMainMenuItem(menuType); }
        default boolean isMenuItemVisible(MainMenuType menuType) { return hasMainMenuItem(menuType); }
        default boolean isMenuOpen(MainMenuType menuType) { return getSelectedPage() == menuType; }
        /** Reloads the target when it is the selected page; false otherwise, so the caller opens it. */
        default boolean handleTarget(MainMenuType menuType) { return reloadIfSelected(menuType, null); }
        /**
         * The result of selectMainMenu is discarded.
         */
        default void openTarget(MainMenuType menuType) { selectMainMenu(menuType); }
        default MainMenuType getSelectedMenuType() { return getSelectedPage(); }
        default boolean isMenuTypeActive(MainMenuType menuType) { return getSelectedPage() == menuType; }
        default boolean switchToTab(MainMenuType menuType) { return selectMainMenu(menuType); }
        default boolean showMainMenu(MainMenuType menuType) { return selectMainMenu(menuType); }
        default boolean navigateToTabWithIntent(MainMenuType menuType, Intent intent) { return selectMainMenuType(menuType, intent); }
        default boolean hasTab(MainMenuType menuType) { return hasMainMenuItem(menuType); }
        default ToolbarFragment currentModule() { return getCurrentFragment(); }
        default ToolbarFragment findToolbarFragment() { return getCurrentFragment(); }
        default void hideProgress() { setProgressVisible(false); }
        // Closes the page on top of the main container: its own back stack entry only, so a second call before it runs pops nothing more.
        default void popChildFragments() {
            // Nothing happens when there is no current fragment, when it cannot run transactions,
            // or when its parent manager's back stack is empty. With 3 entries, the entry at index
            // 2 is popped by its id.
            final ToolbarFragment current = getCurrentFragment();
            if (current != null && FragmentTransactionKt.canExecuteTransaction(current)) {
                final androidx.fragment.app.FragmentManager manager = current.getParentFragmentManager();
                final int count = manager.getBackStackEntryCount();
                if (count > 0) manager.popBackStack(manager.getBackStackEntryAt(count - 1).getId(), androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public interface BaseFragmentListener {
        void onChildFragmentChanged(BaseFragment fragment);
    }

    //endregion
}

/*
 * A settings screen inside a toolbar. It hosts a PreferenceFragment child that gets this
 * fragment's arguments: the preference root key and an optional title. A nested preference screen,
 * or an intent naming another root key, is opened as a new SettingsFragment through the delegate.
 * Dialog results are handled by dialog tag: copying version info, logging out, resetting sync by
 * clearing the cache, deleting the profile, and sharing GPS recordings. The loading LiveData of a
 * fragment-scoped cache-clearing view model is observed, and each value is forwarded to the
 * child's loading state.
 */
package com.zendelix.showcase.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.dialog.AlertDialogFragment;
import app.login.LogoutFragment;
import app.ui.binding.LayoutHolder;
import app.extensions.FragmentTransactionKt;
import app.viewmodel.CacheClearViewModel;

import com.zendelix.navigation.R;
import com.zendelix.sdk.OAX;
import com.zendelix.showcase.Analytics;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.framework.ToolbarFragment;
import com.zendelix.showcase.modules.ProfileDeletionFragment;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;

public class SettingsFragment extends ToolbarFragment implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback, AlertDialogFragment.ButtonClickListener, AlertDialogFragment.ItemsSelectedListener, Observer<Boolean> {

    /**
     * Set in onCreateView, either found in the container or newly added; it stays null when no
     * child exists and the transaction cannot run.
     */
    public PreferenceFragment preferenceFragment;
    /**
     * Obtained with ViewModelProvider(this), so it is scoped to this fragment and is kept across
     * configuration changes.
     */
    public CacheClearViewModel viewModel;

    public static SettingsFragment newInstance(String rootKey, String title)
    {
        SettingsFragment fragment = new SettingsFragment();
        Bundle arguments = new Bundle();
        // The child fragment reads this key to choose which preference screen it shows.
        arguments.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
        if (title != null) {
            // When the title is null, the key is left out, not stored as null.
            arguments.putString("module_title", title);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // This fragment is the observer, so each loading value arrives in onChanged.
        viewModel.getLoading().observe(getLifecycleOwner(), this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created here so it already exists when onActivityCreated subscribes to it.
        viewModel = new ViewModelProvider(this).get(CacheClearViewModel.class);

        // The impression is tracked only when getStateChangedConfiguration returns false.
        if (!getStateChangedConfiguration()) {
            Analytics.trackFeatureImpression(Analytics.FeatureImpression.SETTINGS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LayoutHolder holder = LayoutHolder.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_settings_module, inflater, container);

        // The child is looked up first, so a child restored after recreation is reused instead of
        // a second one being added.
        preferenceFragment = (PreferenceFragment) getChildFragmentManager().findFragmentById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.fragment_container);
        if (preferenceFragment == null) {
            // The child is added only when canExecuteTransaction returns true.
            if (FragmentTransactionKt.canExecuteTransaction(this)) {
                preferenceFragment = new PreferenceFragment();
                // The child receives this fragment's own argument Bundle, so both use the same
                // root key.
                preferenceFragment.setArguments(getArguments());
                getChildFragmentManager().beginTransaction()
                        .add(de.alpstein.alpregio.HistorischesWeserbergland.R.id.fragment_container, preferenceFragment)
                        .commit();
            }
        }

        setupToolbar((Toolbar) holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.toolbar), false);

        View view = holder.getView();
        markInsetsHandled(view);

        return view;
    }

    @Override
    public boolean handleIntentData(Bundle data)
    {
        // Both the action and a root key are needed; anything else falls through to the
        // superclass.
        if ("com.zendelix.showcase.SHOW_SETTINGS_INTENT_ACTION".equals(data.getString("intent_action"))
                && data.containsKey(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT)) {
            String prefKey = data.getString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT);

            if (prefKey != null) {
                String currentKey = (getArguments() != null) ? getArguments().getString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT) : null;
                // If the requested key equals this screen's own root, the intent counts as handled
                // and no new screen opens.
                if (prefKey.equals(currentKey)) {
                    return true;
                }

                Preference preference = null;
                if (preferenceFragment != null && preferenceFragment.getPreferenceManager() != null) {
                    preference = preferenceFragment.getPreferenceManager().findPreference(prefKey);
                }
                // The title comes from the matching preference in the child; if none is found it
                // is null, so the new screen gets no title argument.
                String preferenceTitle = (preference != null) ? preference.getTitle().toString() : null;
                getDelegate().showModule(newInstance(prefKey, preferenceTitle), null);
                return true;
            }
        }

        return super.handleIntentData(data);
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen preferenceScreen)
    {
        // Each nested screen opens as a separate SettingsFragment module rather than inside the
        // current child.
        getDelegate().showModule(newInstance(preferenceScreen.getKey(), preferenceScreen.getTitle().toString()), null);
        return true;
    }

    @Override
    public void onClick(AlertDialogFragment alertDialog, int which)
    {
        if ("version_info_dialog_fragment".equals(alertDialog.getTag())) {
            // Only the negative button copies the version info to the clipboard; this branch does
            // not dismiss the dialog.
            if (which == AlertDialog.BUTTON_NEGATIVE && getActivity() != null) {
                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", VersionInfo.getVersionInfo(requireContext()));
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(clip);
                }
            }
        }
        else if ("logout_dialog".equals(alertDialog.getTag())) {
            alertDialog.dismiss();

            if (which == AlertDialog.BUTTON_POSITIVE) {
                // The loading state is turned on before the logout fragment is added; that
                // fragment is added by tag with no container.
                preferenceFragment.setLoading(true);
                if (FragmentTransactionKt.canExecuteTransaction(this)) {
                    getChildFragmentManager().beginTransaction()
                            .add(LogoutFragment.newInstance(), "logout_fragment")
                            .commit();
                }
            }
        }
        else if ("reset_sync".equals(alertDialog.getTag())) {
            alertDialog.dismiss();

            if (which == AlertDialog.BUTTON_POSITIVE) {
                // Progress comes back through the observed loading LiveData into onChanged.
                viewModel.clearCache();
            }
        }
        else if ("delete_profile".equals(alertDialog.getTag())) {
            alertDialog.dismiss();

            if (which == AlertDialog.BUTTON_POSITIVE) {
                // The profile deletion URL is fetched asynchronously and handed to
                // handleProfileDeletionUrl.
                new OAX(requireContext()).communityX()
                        .user()
                        .getProfileDeletionUrl()
                        .async(this::handleProfileDeletionUrl);
            }
        }
    }

    public final void handleProfileDeletionUrl(String profileDeletionUrl)
    {
        // A non-null URL opens the deletion page; null shows a generic error dialog instead.
        if (profileDeletionUrl != null) {
            getDelegate().showModule(ProfileDeletionFragment.newInstance(profileDeletionUrl,
                    getString(R.string.deleteUserProfile)), null);
        }
        else {
            showDialogIfAbsent(AlertDialogFragment.builder()
                    .setCancelable(true)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.error_unknown))
                    .setPositiveButton(getString(R.string.ok))
                    .build(), null);
        }
    }

    // region ItemsSelectedListener

    @Override
    public void onItemsSelected(AlertDialogFragment alertDialog, int[] positions)
    {
        if ("gps_recording_entries".equals(alertDialog.getTag())) {

            alertDialog.dismiss();

            // The listed entries are file names inside the "tracks" folder of the app's external
            // files directory.
            File dir = requireContext().getExternalFilesDir(null);
            File gpsFileDir = new File(dir, "tracks");
            String[] entries = alertDialog.getItems();
            // With no items on the dialog, nothing is shared.
            if (entries == null) return;

            ArrayList<File> selectedEntries = new ArrayList<>();

            for (int position : positions) {
                // Out-of-range positions and entries with no file on disk are skipped; for
                // example, positions {0, 5} with three entries keep only entry 0, and only if its
                // file exists.
                if (position >= 0 && position < entries.length) {
                    String entry = entries[position];
                    File entryFile = new File(gpsFileDir, entry);
                    if (entryFile.exists()) {
                        selectedEntries.add(entryFile);
                    }
                }
            }

            // One file is shared with a MIME type guessed from its name, several files are shared
            // together, and zero files share nothing.
            if (selectedEntries.size() == 1) {
                File entry = selectedEntries.get(0);
                String mimeType = URLConnection.guessContentTypeFromName(entry.getName());
                Intent intent = IntentFactory.createShareFileIntent(requireContext(), entry, mimeType, getString(R.string.share));
                // If no share intent could be built, nothing is started.
                if (intent == null) return;
                startActivity(intent);
            }
            else if (selectedEntries.size() > 1) {
                Intent intent = IntentFactory.createShareFilesIntent(requireContext(), selectedEntries, getString(R.string.share));
                if (intent == null) return;
                startActivity(intent);
            }
        }
    }

    // endregion

    // region Observer<Boolean> overrides

    @Override
    public void onChanged(Boolean state)
    {
        // Null values are ignored; otherwise the child's loading indicator follows the
        // cache-clearing state.
        if (state != null) {
            preferenceFragment.setLoading(state);
        }
    }

    // endregion
}

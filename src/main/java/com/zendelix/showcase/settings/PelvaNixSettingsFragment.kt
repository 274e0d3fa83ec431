/*
 * Builds a settings screen of two list preferences: one for the sending interval and one for
 * location-history visibility, which is rebuilt from the current user. onCreate must obtain the
 * ViewModel before onActivityCreated shows progress, observes the user LiveData with this fragment
 * as the observer, and adds the interval list. Each non-null user hides the progress, replaces the
 * history list and is kept as the base copy. When the history list changes, a modified copy of
 * that user goes back through viewModel.updateUser. A null user shows a reload error instead.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import app.viewmodel.ConnectedAccountsViewModel
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.PelvaNix
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.pelvanix.PelvaNixPreferences
import com.zendelix.showcase.framework.views.LoadingStateView
import formatting.TextFormatter

class PelvaNixSettingsFragment : LoadingPreferenceFragment(), Observer<User?> {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: ConnectedAccountsViewModel

    /**
     * Latest non-null user from the LiveData; the history change listener copies it when it saves
     * a new value.
     */
    private var user: User? = null

    /**
     * The history list currently on screen, kept so onChanged can remove it before adding a new
     * one; otherwise every user update would add another list.
     */
    private var historyPreference: ListPreference? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        showProgress(true)

        // Observation is tied to the view lifecycle, and a LiveData that already holds a value
        // calls onChanged straight away.
        viewModel.getUser().observe(viewLifecycleOwner, this)

        setupSendingIntervalPreference()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[ConnectedAccountsViewModel::class.java]
    }

    private fun bindLocationHistoryPreference(
        context: Context,
        accountSettings: AccountSettings?
    ) {
        // The list is added only when both accountSettings and its pelvaNix exist. Otherwise no
        // preference is shown and historyPreference stays null.
        if (accountSettings == null) return

        val pelvaNix = accountSettings.pelvaNix ?: return

        historyPreference = ListPreference(context).also {
            preferenceScreen.addPreference(it)

            it.key = "LocationHistory"
            it.title = getString(R.string.pelvanix_privacy_heading)
            it.dialogTitle = getString(R.string.pelvanix_privacy_heading)

            // Entries and entryValues both iterate values() in the same order, so the label at
            // index i belongs to the raw value at index i; the exhaustive when stops compiling if
            // a constant has no label.
            it.entries = PelvaNix.LocationHistory.values().map { privacy ->
                when (privacy) {
                    PelvaNix.LocationHistory.ALWAYS_VISIBLE -> getString(R.string.pelvanix_privacy_always)
                    PelvaNix.LocationHistory.NEVER_VISIBLE -> getString(R.string.pelvanix_privacy_never)
                    PelvaNix.LocationHistory.VISIBLE_WHILST_SENDING -> getString(R.string.pelvanix_privacy_when_sending)
                }
            }.toTypedArray()

            it.entryValues = PelvaNix.LocationHistory.values().map { locationHistory ->
                locationHistory.mRawValue
            }.toTypedArray()

            // An account with no stored history shows VISIBLE_WHILST_SENDING as selected.
            it.value = pelvaNix.locationHistory?.mRawValue
                ?: PelvaNix.LocationHistory.VISIBLE_WHILST_SENDING.mRawValue

            it.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()

            // The listener keeps the pelvaNix and accountSettings from this bind. If newValue
            // matches no raw value, firstOrNull passes null to the builder. Returning true lets
            // the list store the choice even when no user is available to update.
            it.setOnPreferenceChangeListener { _, newValue ->
                val newHistory = pelvaNix.newBuilder()
                    .locationHistory(PelvaNix.LocationHistory.values().firstOrNull { locationHistory ->
                        locationHistory.mRawValue == newValue
                    })
                    .build()

                // The user is read from the field when the change happens, so the newest observed
                // user is the one copied.
                val newUser = user?.newBuilder()
                    ?.accountSettings(
                        accountSettings.newBuilder()
                            .pelvaNix(newHistory)
                            .build()
                    )
                    ?.build()

                if (newUser != null) viewModel.updateUser(newUser)

                true
            }
        }
    }

    private fun setupSendingIntervalPreference() {
        ListPreference(requireContext()).also {
            // With isPersistent set, the preference framework also stores the choice under this
            // key.
            it.key = getString(R.string.preference_key_buddy_beacon_sending_interval)
            preferenceScreen.addPreference(it)

            it.isPersistent = true
            it.title = getString(R.string.pelvanix_settings_send)
            it.dialogTitle = getString(R.string.pelvanix_settings_send)

            // A null result is treated the same as developer mode being off.
            val developerSettings = OAApplication.getAppServices(it.context)

            // Intervals under 60 seconds get a label only in developer mode; all others are shown
            // in whole minutes, so "90" would read as 1 minute. mapNotNull drops the unlabeled
            // ones.
            it.entries =
                resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)
                    .mapNotNull { seconds ->
                        if (seconds.toInt() < 60) {
                            when {
                                developerSettings?.isDeveloperModeActive == true -> {
                                    TextFormatter.factory
                                        .create(
                                            requireContext(),
                                            R.plurals.second_quantity,
                                            seconds.toInt()
                                        )
                                        .build()
                                }
                                else -> null
                            }
                        } else {
                            TextFormatter.factory
                                .create(
                                    requireContext(),
                                    R.plurals.minute_quantity,
                                    seconds.toInt() / 60
                                )
                                .build()
                        }
                    }.toTypedArray()

            // The same condition as for the labels filters the values, so both arrays drop the
            // same items and stay aligned by index.
            it.entryValues =
                resources.getStringArray(R.array.preference_buddy_beacon_sending_interval_values)
                    .filter { seconds ->
                        when {
                            developerSettings?.isDeveloperModeActive == true ||
                                seconds.toInt() >= 60 -> true
                            else -> false
                        }
                    }.toTypedArray()

            val pelvaNixPreferences = PelvaNixPreferences(it.context)

            // The default is index 6 of the full, unfiltered resource array, so that array must
            // hold at least seven items.
            it.value = pelvaNixPreferences.sendingIntervalValue ?: resources.getStringArray(
                R.array.preference_buddy_beacon_sending_interval_values
            )[6]

            // A stored value missing from the filtered list, such as a sub-minute value saved
            // while developer mode was on, gives -1 and falls back to the filtered item at index
            // 1.
            val index = it.findIndexOfValue(it.value)
            it.setValueIndex(if (index != -1) index else 1)

            it.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()

            // The choice is also written through PelvaNixPreferences, which is where the
            // initial value above is read from.
            it.setOnPreferenceChangeListener { _, newValue ->
                PelvaNixPreferences(it.context).setSendingIntervalValue(
                    newValue.toString())

                true
            }
        }
    }

    /**
     * Each non-null user rebuilds the history list, so the list always reflects the latest
     * accountSettings.
     */
    override fun onChanged(user: User?) {
        if (user != null) {
            showProgress(false)
            this.user = user

            historyPreference?.also {
                preferenceScreen.removePreference(it)
                historyPreference = null
            }

            bindLocationHistoryPreference(requireContext(), this.user?.accountSettings)
        } else {
            // loadingView may be null, in which case nothing is shown. Reload calls refresh, and
            // any new value again arrives through onChanged.
            loadingView?.apply {
                setState(LoadingStateView.LoadingState.ERRONEOUS)
                setMessage(getString(R.string.action_try_reload))
                setOnReloadClickListener {
                    viewModel.refresh()
                }
            }
        }
    }
}

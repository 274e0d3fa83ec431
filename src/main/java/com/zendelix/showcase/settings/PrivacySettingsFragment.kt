/*
 * Adds a privacy-zone category, built from the user's account settings, to the consent screen. For
 * each user, the base class first rebuilds the consent preferences. The zone category added last
 * time is then removed and a new one is appended, so only one appears and it comes last. Both rows
 * open the private zones screen through the parent fragment.
 */
package com.zendelix.showcase.settings

import android.os.Bundle
import androidx.preference.Preference
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import app.syvavan.PrivateZonesFragment

/**
 * A fragment for privacy consent options, rendered from ConsentAttributes.
 */
class PrivacySettingsFragment : PreferenceSettingsFragment() {

    /**
     * Kept so the next user can remove the old category before a new one is added.
     */
    private var privacyZoneCategory: Preference? = null

    fun addPrivacyZonePreferences(accountSettings: AccountSettings?) {
        if (accountSettings == null) {
            return
        }

        // Title of section
        val category = createCategory(requireContext(), getString(R.string.title_privacy_privacyZones),
            getString(R.string.privacy_privacyZones), false)
        preferenceScreen.addPreference(category)
        privacyZoneCategory = category

        // Current defined Zone item
        Preference(requireContext())
            .apply {
                isPersistent = false
                // The count comes from the current list; three zones give the label followed by "
                // 3", and a null list shows 0.
                title = getString(R.string.privacy_definedZones) + " " + (accountSettings.privateZones?.size ?: 0)

                setOnPreferenceClickListener {
                    (parentFragment as BaseFragment).delegate?.showFragment(PrivateZonesFragment.newInstance(), null)
                    true
                }
            }.also {
                category.addPreference(it)
            }

        // Row with button to private zone map
        ButtonPreference(requireContext()).apply {
            isPersistent = false

            layoutResource = de.alpstein.alpregio.HistorischesWeserbergland.R.layout.preference_button_link

            // The row itself takes no taps; navigation happens only through the listener set with
            // setClickListener.
            isSelectable = false
            title = getString(R.string.privacyZones_show)

            setClickListener {
                (parentFragment as BaseFragment).delegate?.showFragment(PrivateZonesFragment.newInstance(), null)
            }

        }.also {
            category.addPreference(it)
        }
    }

    override fun onChanged(t: User?) {
        super.onChanged(t)
        // Removing the old category first keeps one zone category on the screen. For a null user
        // the old one is removed and nothing is added back.
        privacyZoneCategory?.let { preferenceScreen.removePreference(it) }
        privacyZoneCategory = null

        addPrivacyZonePreferences(t?.accountSettings)
    }

    companion object {

        fun newInstance(consentType: String, categoryWithSummary: Boolean) =
            PrivacySettingsFragment().apply {
                arguments = Bundle().apply {
                    putString("consent_preference_type", consentType)
                    putBoolean("consent_preference_category_with_summary", categoryWithSummary)
                }
            }
    }

}

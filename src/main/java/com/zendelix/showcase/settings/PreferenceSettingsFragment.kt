/*
 * Renders one consent attribute of the observed user as a screen of categories and switches, and
 * sends each accepted switch change back through the view model. The view model is created in
 * onCreate and observed in onActivityCreated. Each non-null user rebuilds the screen from the
 * attribute named by the fragment argument. A switch whose setting has an on or off message
 * rejects the change and shows a confirmation dialog, and onClick applies the change only after
 * the positive button. A null user puts the loading view into an error state with a reload action.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.ConsentAttribute
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.LoadingStateView
import app.dialog.AlertDialogFragment
import app.viewmodel.ConnectedAccountsViewModel

/**
 * A fragment for consent options, rendered from ConsentAttributes.
 */
open class PreferenceSettingsFragment : LoadingPreferenceFragment(), Observer<User?>, AlertDialogFragment.ButtonClickListener {

    /**
     * Assigned in onCreate, which runs before onActivityCreated reads it; reading it any earlier
     * throws because the property is lateinit.
     */
    protected lateinit var viewModel: ConnectedAccountsViewModel

    /**
     * The latest non-null user from onChanged. Both change paths build their update from it and do
     * nothing while it is null.
     */
    protected var user: User? = null
    private var consentType: String? = null
    private var categoryWithSummary: Boolean? = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Progress stays visible until onChanged receives a non-null user.
        showProgress(true)

        viewModel.getUser().observe(viewLifecycleOwner, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(ConnectedAccountsViewModel::class.java)
    }

    fun populateAttributes(attribute: ConsentAttribute?, showCategorySummary: Boolean) {
        if (attribute == null) {
            return
        }

        // Clears the screen first, so each new user rebuilds it instead of appending duplicate
        // preferences.
        preferenceScreen.removeAll()

        setDivider(null)

        attribute.description?.also { description ->
            preferenceScreen.addPreference(createDescriptionPreference(requireContext(), description))
        }

        attribute.sections.forEach { section ->
            section.title?.also {
                preferenceScreen.addPreference(createCategory(requireContext(), it, section.description, isPreference = false))
            }

            // When showCategorySummary is false, the option description is left off the category
            // but is still passed to addSettingPreference as the fallback switch title.
            section.options.forEach { option ->
                createCategory(requireContext(), option.title, if (showCategorySummary) option.description else null,
                    isPreference = option.description != null && showCategorySummary
                ).also { category ->
                    preferenceScreen.addPreference(category)

                    option.settings.forEach { setting ->
                        addSettingPreference(requireContext(), setting, option.description, category)
                    }
                }
            }
        }
    }

    fun createDescriptionPreference(context: Context, description: String?): Preference {
        return Preference(context).also {
            it.summary = description
        }
    }

    fun createCategory(context: Context, title: String?, description: String?,
                       isPreference: Boolean): PreferenceCategory {
        return MultilinePreferenceCategory(context, null).also {
            it.title = title
            it.summary = description
        }
    }

    fun addSettingPreference(context: Context, setting: ConsentSetting, title: String?,
                             categoryPref: PreferenceCategory) {
        // Switch selection preference.
        SwitchPreference(context).also { preference ->
            preference.isPersistent = false
            // The switch is not persistent, so its state comes only from setting.value.
            categoryPref.addPreference(preference)

            preference.key = setting.key
            // If the setting has no title, the option description passed in as title is used.
            preference.title = setting.title ?: title
            preference.isChecked = setting.value

            // The returned Boolean decides whether the switch takes the new state; false keeps the
            // old one.
            preference.setOnPreferenceChangeListener { _, newValue ->

                if (newValue == true && setting.changeToOnMessage != null) {
                    // Example: turning on a setting that has a changeToOnMessage opens the on
                    // dialog tagged with the setting key and returns false. The switch stays off
                    // until onClick handles the positive button.
                    showDialogFragment(
                        AlertDialogFragment.builder()
                            .setTitle(preference.title?.toString())
                            .setMessage(setting.changeToOnMessage)
                            .setTags(listOf(setting.key))
                            .setPositiveButton(getString(R.string.dialog_button_ok))
                            .setNegativeButton(getString(R.string.dialog_button_cancel))
                            .build(), "dialog_change_to_on_message")

                    return@setOnPreferenceChangeListener false

                } else if (newValue == false && setting.changeToOffMessage != null) {
                    showDialogFragment(
                        AlertDialogFragment.builder()
                            .setTitle(preference.title?.toString())
                            .setMessage(setting.changeToOffMessage)
                            .setTags(listOf(setting.key))
                            .setPositiveButton(getString(R.string.dialog_button_ok))
                            .setNegativeButton(getString(R.string.dialog_button_cancel))
                            .build(), "dialog_change_to_off_message")

                    return@setOnPreferenceChangeListener false
                } else {
                    when {
                        // With no loaded user there is nothing to update, so the change is
                        // rejected. A non-Boolean newValue is rejected too.
                        user != null -> {

                            (newValue as? Boolean)?.also { value ->

                                // Update consent-setting for user
                                val update = user!!.newBuilder()
                                    .updateConsentSetting(setting.newBuilder().value(value).userHasChosen(true).build())
                                    .build()

                                // The update copies the user with this setting set to the new
                                // value and marked as chosen; returning true then lets the switch
                                // show it at once.
                                viewModel.updateUser(update)
                            } ?: return@setOnPreferenceChangeListener false

                            return@setOnPreferenceChangeListener true
                        }
                        else -> return@setOnPreferenceChangeListener false
                    }
                }
            }
        }
    }

    override fun onClick(dialog: AlertDialogFragment, which: Int) {
        // Only the two confirmation dialogs are handled, and only their positive button changes
        // anything.
        when (dialog.tag) {
            "dialog_change_to_on_message",
            "dialog_change_to_off_message" -> {
                dialog.dismiss()

                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        val user = user ?: return
                        // The setting key comes back through the dialog tags set in
                        // addSettingPreference.
                        val key = dialog.getTags()?.firstOrNull() ?: return
                        val consentAttributes = user.consentAttributes ?: return

                        // The setting is read again from the current user, so a missing user,
                        // attribute list, attribute or key ends the method without an update.
                        val consentAttribute = consentAttributes.firstOrNull { it.name == consentType }
                            ?: return

                        val settings = consentAttribute.sections.flatMap { it.options.flatMap { option -> option.settings } }
                        val changedSetting = settings.firstOrNull { it.key == key }

                        if (changedSetting != null) {
                            // The new value follows from which dialog was confirmed: the
                            // on-message dialog gives true and the off-message dialog gives false.
                            val changedValue = "dialog_change_to_on_message" == dialog.tag

                            // Update consent-setting for user
                            val update = user.newBuilder()
                                .updateConsentSetting(changedSetting.newBuilder().value(changedValue).userHasChosen(true).build())
                                .build()

                            viewModel.updateUser(update)
                        }
                    }
                    else -> { /* ignore */
                    }
                }

            }
            else -> { /* ignore */
            }
        }
    }

    override fun onChanged(t: User?) {
        if (t != null) {
            showProgress(false)

            user = t

            // Arguments are read on every user; these keys must match the ones newInstance writes.
            consentType = arguments?.getString("consent_preference_type")
            categoryWithSummary = arguments?.getBoolean("consent_preference_category_with_summary")

            // If no attribute has the requested name, populateAttributes returns without changing
            // the screen.
            populateAttributes(user?.consentAttributes?.firstOrNull { it.name == consentType }, categoryWithSummary ?: false)

        } else {
            loadingView?.state = LoadingStateView.LoadingState.ERRONEOUS
            loadingView?.setMessage(getString(R.string.action_try_reload))
            // Reload calls refresh on the view model; it is the only retry offered from the error
            // state.
            loadingView?.setOnReloadClickListener {
                viewModel.refresh()
            }
        }
    }

    companion object {

        /**
         * Stores the attribute name and summary flag under the keys onChanged reads.
         */
        fun newInstance(consentType: String, categoryWithSummary: Boolean): PreferenceSettingsFragment =
            PreferenceSettingsFragment().apply {
                arguments = Bundle().apply {
                    putString("consent_preference_type", consentType)
                    putBoolean("consent_preference_category_with_summary", categoryWithSummary)
                }
            }
    }

}

/*
 * Decides whether the consent dialog is due and writes the user's choice back to the user profile.
 * needsConsentDialog shows the dialog only if every check passes: the package name, the app start
 * count, a logged-in user, seven days since the time stored by markDialogShown, and no matching
 * setting already chosen or enabled. The two filters are used both for that check and for saving.
 * saveConsent copies the current user into a builder, and applySettings expands each filter into
 * concrete dotted keys and writes the selected value onto that builder. The updated profile is
 * then stored, a profile sync is requested and the callback gets null.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.settings.DialogSettingsStore
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.livedata.UserDataSource
import java.util.concurrent.TimeUnit

class ConsentViewModel(application: Application) : AndroidViewModel(application) {

    companion object {

        /**
         * Each inner array lists the values allowed at that position of a dot-separated setting
         * key, so this filter matches "consent.notif.email.productOffers" and
         * "consent.notif.push.productOffers".
         */
        val oaFilter = arrayOf(
            arrayOf("consent"),
            arrayOf("notif"),
            arrayOf("email", "push"),
            arrayOf("productOffers")
        )

        /**
         * Same positions as oaFilter except the last, so it matches the "exclusiveNews" keys
         * instead of "productOffers".
         */
        val partnerFilter = arrayOf(
            arrayOf("consent"),
            arrayOf("notif"),
            arrayOf("email", "push"),
            arrayOf("exclusiveNews")
        )

        /**
         * @return `true` if the user is due for being shown the consent dialog and `false` otherwise.
         * @see markDialogShown
         */
        @JvmStatic
        fun needsConsentDialog(application: Application): Boolean {
            // Check if criteria are met to show consent dialog...

            // - only show for OA showcases
            if (application.packageName != application.getString(R.string.oa_app_package_name)) {
                // The package name must equal the string resource, otherwise the dialog is never
                // shown.
                return false
            }

            // - only show after 2nd time the app is started
            if (DialogSettingsStore(application).getAppStartCount() < 2) {
                // The first launch gives a count below 2, so the dialog cannot appear then.
                return false
            }

            // - only show if the user is logged in
            val user = UserDataSource.FACTORY.getInstance(application).value
                ?: return false

            // Check with some persistent settings...
            val preferences = application.getSharedPreferences("gdpr_dialog_preferences", Context.MODE_PRIVATE)

            // - only show every 7 days
            val lastShownTime = preferences.getLong("gdpr_dialog_shown_last_time", -1)
            // Without a stored time the default of -1 makes the difference larger than seven days
            // (604,800,000 ms), so that check passes; at exactly seven days it still returns
            // false.
            if (System.currentTimeMillis() - lastShownTime <= TimeUnit.DAYS.toMillis(7)) {
                return false
            }

            // Collects the matches of both filters; the result is true only if at least one
            // setting matched and none of them is chosen or enabled.
            val settings = arrayOf(oaFilter, partnerFilter).flatMap { filter -> filterConsentSettings(user, filter) }

            // - only show as long as no setting has been decided by the user and no setting is enabled
            return settings.isNotEmpty() && settings.none { it.userHasChosen || it.value }
        }

        /**
         * Stores the current time under the key read by needsConsentDialog, which starts the
         * seven-day wait; apply() writes to disk in the background.
         */
        fun markDialogShown(context: Context) {
            val preferences = context.getSharedPreferences("gdpr_dialog_preferences", Context.MODE_PRIVATE)
            preferences
                .edit()
                .putLong("gdpr_dialog_shown_last_time", System.currentTimeMillis())
                .apply()
        }

        /**
         * Flattens sections, options and settings, then keeps a setting when each filter position
         * i has key part i in its allowed values. Key parts beyond the filter length are not
         * checked. Example: "consent.notif.sms.productOffers" fails at position 2.
         */
        fun filterConsentSettings(user: User, filter: Array<Array<String>>): List<ConsentSetting> {
            return user.consentAttributes
                .flatMap { it.sections }
                .flatMap { it.options }
                .flatMap { it.settings }
                .filter { setting ->
                    val settingKey = setting.key.split(".")
                    // Check if every part of the key matches one entry of the filter at the same position
                    filter.withIndex().all { (index, values) -> settingKey.size > index && settingKey[index] in values }
                }
        }

        private fun syncAndNotify(viewModel: ConsentViewModel, callback: (String?) -> Unit, user: User?) {
            // Requests a USER_PROFILE sync, then reports success to the caller with a null
            // message.
            RepositoryManager.instance(viewModel.getApplication<Application>())
                .requestSync(SyncTrigger.AUTOMATIC, Repository.Type.USER_PROFILE)
            callback(null)
        }

    }

    fun saveConsent(
        oaOffers: Boolean,
        partnerOffers: Boolean,
        callback: (String?) -> Unit
    ) {
        // - get user and apply selected settings
        val oldUser: User = UserDataSource.FACTORY.getInstance(getApplication<Application>()).value ?: run {
            callback("ERROR: can't load user")
            return
        }
        // All setting changes go into this one builder, which is built only once, for the profile
        // update.
        val userBuilder = oldUser.newBuilder()

        // Both groups are applied before the result is checked, so one group failing does not stop
        // the other from being written to the builder.
        val oaSuccess = applySettings(oldUser, userBuilder, oaFilter, oaOffers)
        val partnerSuccess = applySettings(oldUser, userBuilder, partnerFilter, partnerOffers)

        // - check that all settings were applied
        if (!oaSuccess || !partnerSuccess) {
            callback("ERROR: error when applying settings")
        }

        // - update user
        RepositoryManager.instance(getApplication<Application>()).userProfile.update(userBuilder.build())
            .async {
                // Once the profile update finishes, starts the sync and calls the callback.
                syncAndNotify(this, callback, it)
            }
    }

    private fun applySettings(
        oldUser: User, userBuilder: User.Builder, path: Array<Array<String>>,
        value: Boolean
    ): Boolean {

        val settings = filterConsentSettings(oldUser, path)
        // A user with no setting matching the filter gets no change for this group, and false is
        // reported.
        if (settings.isEmpty()) {
            return false
        }

        // Apply settings...
        for (settingKey in expandFilterKeys(path)) {
            // The first matched setting serves as a template: only its key, value and
            // userHasChosen flag are replaced.
            val setting = settings.first().newBuilder()
                .key(settingKey.toString())
                .value(value)
                .userHasChosen(true)
                .build()

            userBuilder.updateConsentSetting(setting)
        }

        return true
    }

    /**
     * Builds the cartesian product of the filter positions joined by dots. The path needs at least
     * one position, because path[0] is read directly. Example: oaFilter expands to two keys, one
     * with "email" and one with "push".
     */
    private fun expandFilterKeys(path: Array<Array<String>>): List<StringBuilder> {
        val keys = mutableListOf<StringBuilder>()

        for (element in path[0]) {
            val key = StringBuilder()
            key.append(element)

            val rest = path.sliceArray(1 until path.size)
            if (rest.isNotEmpty()) {
                key.append(".")
                for (i in expandFilterKeys(rest)) {
                    // Copies the prefix for each suffix so that appending one suffix does not
                    // change the shared prefix used by the others.
                    keys.add(StringBuilder(key).append(i))
                }
            } else {
                keys.add(key)
            }
        }

        return keys
    }

}

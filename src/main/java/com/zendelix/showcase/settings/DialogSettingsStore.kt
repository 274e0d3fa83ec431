/*
 * Keeps dialog display rules in a private preferences file: a set of suppressed dialog names, a
 * shown counter per dialog and an app-start counter. Each write reads the current value, changes a
 * copy and saves it with apply, so the save finishes in the background. shouldShowSurvey combines
 * a boolean resource, the suppression set and the start count, and may suppress the survey itself.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.SharedPreferences
import app.snippet.resourceId

class DialogSettingsStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("dialog_settings", Context.MODE_PRIVATE)

    /**
     * Returns if the dialog with the given [dialogString] should be shown.
     */
    fun shouldShowDialog(dialogString: String): Boolean {
        return !getSuppressedDialogs().contains(dialogString)
    }

    /**
     * Save that the [dialogString] should no longer be shown.
     */
    fun suppressDialog(dialogString: String) {
        // Works on a fresh mutable copy, so adding a name that is already present leaves the
        // stored set unchanged.
        val suppressedDialogs = getSuppressedDialogs()
        suppressedDialogs.add(dialogString)

        prefs.edit()
            .putStringSet(PREFS_DIALOGS_SUPPRESS_KEY, suppressedDialogs)
            .apply()
    }

    /**
     * Save that the [dialogString] must be shown again.
     */
    fun unsuppressDialog(dialogString: String) {
        val suppressedDialogs = getSuppressedDialogs()
        suppressedDialogs.remove(dialogString)

        prefs.edit()
            .putStringSet(PREFS_DIALOGS_SUPPRESS_KEY, suppressedDialogs)
            .apply()
    }

    /**
     * Drops the whole set, which also lets a survey suppressed by shouldShowSurvey be asked again.
     */
    fun clearSuppressedDialogs() {
        prefs.edit()
            .remove(PREFS_DIALOGS_SUPPRESS_KEY)
            .apply()
    }

    fun hasReachedMaxShownCount(dialogString: String, maxOpenCounts: Int): Boolean {
        // The key is the dialog name plus the postfix, so "rate" becomes "rate_shown_count". A
        // missing key counts as 0, which means a limit of 0 is reached at once.
        val openCountEntry = dialogString + PREFS_DIALOGS_OPEN_COUNT_KEY_POSTFIX
        val oldCount = prefs.getInt(openCountEntry, 0)

        return oldCount >= maxOpenCounts
    }

    fun incrementShownCount(dialogString: String) {
        val openCountEntry = dialogString + PREFS_DIALOGS_OPEN_COUNT_KEY_POSTFIX
        val oldCount = prefs.getInt(openCountEntry, 0)

        prefs.edit()
            .putInt(openCountEntry, oldCount + 1)
            .apply()
    }

    fun getAppStartCount(): Int {
        return prefs.getInt(PREFS_APP_START_COUNT_KEY, 0)
    }

    fun incrementAppStartCount() {
        // A missing key starts from 0, so the first call stores 1; shouldShowSurvey tests this
        // count.
        val oldCount = prefs.getInt(PREFS_APP_START_COUNT_KEY, 0)

        prefs.edit()
            .putInt(PREFS_APP_START_COUNT_KEY, oldCount + 1)
            .apply()
    }

    fun shouldShowSurvey(context: Context): Boolean {
        val surveyEnabledResourceId = resourceId(context, "survey__enabled", "bool")
        val surveyEnabled: Boolean

        // An id of 0 means the resource was not found, and that is treated as disabled instead of
        // being passed to getBoolean.
        surveyEnabled = when {
            surveyEnabledResourceId == 0 -> false
            else -> {
                context.resources.getBoolean(surveyEnabledResourceId)
            }
        }

        if (!surveyEnabled) {
            return false
        }

        // Check if never-ask-again was pressed
        if (!shouldShowDialog(DIALOG_SURVEY_NAME)) {
            return false
        }

        // Ask for the survey only after some app starts
        val appStartCount = getAppStartCount()
        // Worked counts: 0 to 4 starts return false. 5 and 6 reach the final check and return
        // true. 7 or more store the survey as suppressed, so this call and every later one returns
        // false.
        if (appStartCount in 0..4) {
            return false

        } else if (appStartCount > 6) {
            // Do not ask again
            suppressDialog(DIALOG_SURVEY_NAME)
        }

        return shouldShowDialog(DIALOG_SURVEY_NAME)
    }

    /**
     * Returns a set of all dialogs that should not be shown (specific acces
     * methods are preferered when possible).
     */
    fun getSuppressedDialogs(): MutableSet<String> {
        // The set returned by getStringSet must not be modified, so a copy is returned. Callers
        // may change it, but must write it back to keep the change.
        return prefs.getStringSet(PREFS_DIALOGS_SUPPRESS_KEY, mutableSetOf())?.toMutableSet()
            ?: mutableSetOf()
    }

    companion object {
        private const val PREFS_APP_START_COUNT_KEY = "count_app_starts"
        private const val PREFS_DIALOGS_SUPPRESS_KEY = "suppressed_dialogs"
        private const val PREFS_DIALOGS_OPEN_COUNT_KEY_POSTFIX = "_shown_count"
        private const val DIALOG_SURVEY_NAME = "survey_dialog"
    }

}

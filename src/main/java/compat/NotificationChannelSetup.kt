package compat

/** Called before each notification channel is built; channels need no shared setup, so it does nothing. */
object NotificationChannelSetup {
    @JvmStatic
    fun prepareNotificationChannel() {
    }
}

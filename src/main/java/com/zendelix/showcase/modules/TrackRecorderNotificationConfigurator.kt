/*
 * Sets up the recording notification before the service uses it. The small icon comes from the
 * module's menu arguments, and tapping the notification reopens the track recorder menu item.
 */
package com.zendelix.showcase.modules

import android.app.PendingIntent
import app.menu.MainMenuType
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import androidx.core.app.NotificationCompat

class TrackRecorderNotificationConfigurator(
    private val fragment: TrackRecorderModuleFragment,
    private val service: TrackRecorderService,
) : (NotificationCompat.Builder) -> Unit {
    override fun invoke(builder: NotificationCompat.Builder) {
        // If the selected-icon key is missing, getInt falls back to the regular icon, and the
        // outer 0 applies only when the fragment has no arguments.
        val iconResIdSelected: Int = fragment.arguments?.getInt(
            "module_menu_item_icon_selected",
            fragment.arguments?.getInt("module_menu_item_icon") ?: 0
        ) ?: 0

        // Falls back to the regular menu icon; no icon is set if neither is configured
        if (iconResIdSelected != 0) {
            builder.setSmallIcon(iconResIdSelected)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and refreshes
        // its extras, and FLAG_IMMUTABLE is required on newer Android versions.
        val pendingIntent = PendingIntent.getActivity(
            service, 0, IntentFactory.createMenuItemIntent(
                service,
                MainMenuType.TRACK_RECORDER
            ), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        builder.setContentIntent(pendingIntent)
    }
}

/*
 * Keeps one status-bar notification in step with navigation updates: while on the route it shows
 * the distance to the next crossing (or to the route's end) with the crossing's sign text and
 * icon, and off the route it shows the distance back to the route. When a route is removed, it
 * posts a "navigation ended" notification under the same ID, with proceed and stop actions. The
 * live notification comes from one builder made in init and changed on each update. Both callbacks
 * do nothing while navigation is disabled.
 */
package app.navigation2

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.R
import com.zendelix.navigation.VelriNix
import com.zendelix.navigation.VelriNixManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import app.extensions.ViewGroupUtils
import formatting.TextFormatter
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import app.menu.MainMenuType
import app.snippet.LayoutHelper
import app.snippet.LayoutHelper.isNightMode

class NavigationNotifier(applicationContext: Context) :
        VelriNixManager.Listener {

    private val context: Context = applicationContext

    /**
     * Every post goes through this manager with the same ID, so each one replaces the previous
     * notification instead of adding another.
     */
    private val notificationManager: NotificationManagerCompat
    /**
     * Shared and changed on every update, so a field set for one state stays until it is set
     * again; that is why the large icon is cleared or replaced in every branch.
     */
    private val builder: NotificationCompat.Builder
    private val textFormatter: TextFormatter

    /**
     * The on-route branch picks title, text and icon from the next UI crossing; the off-route
     * branch uses the distance to the route and a fixed icon.
     */
    override fun onVelriNixUpdated(velriNix: VelriNix) {
        if (!NavigationEnabler.isNavigationEnabled(context)) {
            return
        }

        if (velriNix.onRoute) {
            val nextCrossing = velriNix.nextCrossing(OutputChannel.UI)

            val sign = nextCrossing?.crossing?.announcement?.sign
            val distance = if (nextCrossing != null) {
                nextCrossing.distance.toDouble()
            } else {
                // Without an upcoming crossing, show the remaining distance of the route
                velriNix.remainingDistance
            }

            builder.setContentTitle(NavigationUtils.formatDistance(textFormatter, distance))
            // A crossing without a sign leaves the text empty, which also clears text from an
            // earlier update.
            builder.setContentText(sign?.text ?: "")

            val signIconRes = NavigationUtils.drawableForSign(sign)
            // A resource ID of 0 counts as no icon for this sign.
            if (signIconRes != 0) {
                // Drawn from the drawable, so vector and shape art works as well as bitmaps.
                var bitmap: Bitmap = ContextCompat.getDrawable(context, signIconRes)!!.toBitmap()
                // One icon serves mirrored turns, so it is flipped when the sign needs it.
                if (NavigationUtils.shouldFlipSign(sign)) {
                    bitmap = ViewGroupUtils.flip(bitmap)
                }
                // In night mode the bitmap is tinted with the white colour resource.
                if (context.isNightMode) {
                    bitmap = ViewGroupUtils.tint(
                            bitmap, ContextCompat.getColor(context, R.color.oa_white)
                    )
                }
                builder.setLargeIcon(bitmap)
            } else {
                // Clear any previous icon
                builder.setLargeIcon(null as Bitmap?)
            }
        } else {
            builder.setContentTitle(NavigationUtils.formatDistance(textFormatter, velriNix.locationMatch.distanceToRoute.toDouble()))
            builder.setContentText(context.getString(com.zendelix.wearcommunication.R.string.nav_dashboard_notonroute))
            builder.setLargeIcon(BitmapFactory.decodeResource(
                    context.resources, de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_clear_24dp))
        }

        // Built fresh on each update from the shared builder, so this also replaces an "ended"
        // notification left from an earlier route.
        notificationManager.notify(NAVIGATION_NOTIFICATION_ID, builder.build())
    }

    /**
     * Acts only when a route goes away (old non-null, new null); starting or swapping routes
     * changes nothing here.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (!NavigationEnabler.isNavigationEnabled(context)) {
            return
        }

        if (oldRoute != null && newRoute == null) {
            // The analytics call needs both a reached destination and an Application context.
            if (destinationReached && context is Application) {
                Analytics.trackSignUpStart()
            }

            // A separate builder, so the shared one keeps its live-navigation settings; the same
            // channel and ID make this replace the live notification.
            val destinationBuilder = NotificationCompat.Builder(context, context.getString(R.string.notification_channel_tracking_id))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(if (destinationReached)
                        context.getString(NavigationUtils.ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID)
                    else
                        context.getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID))
                    .setContentText(context.getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID))
                    .setContentIntent(PendingIntent.getActivity(context, 0, IntentFactory.createMenuItemIntent(context, MainMenuType.TRACK_RECORDER), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    .addAction(TrackRecorderService.createNotificationAction(context,
                            R.drawable.ic_notification,
                            context.getString(NavigationUtils.PROCEED_TEXT_RES_ID),
                            TrackRecorderService.NotificationAction.RETRIGGER_START))
                    .addAction(2131231541, context.getString(NavigationUtils.STOP_TEXT_RES_ID),
                            PendingIntent.getActivity(context,
                                    TrackRecorderService.NotificationAction.STOP.ordinal,
                                    IntentFactory.createStopTrackRecordingIntent(context),
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            // Sent under the shared ID, so a later navigation update overwrites it with the live
            // notification.
            val notification = destinationBuilder.build()

            notificationManager.notify(NAVIGATION_NOTIFICATION_ID, notification)
        }
    }

    companion object {

        /**
         * Shared by the live and the "ended" notification, so only one of them is shown at a time.
         */
        private const val NAVIGATION_NOTIFICATION_ID = 10
    }

    /**
     * The builder gets its channel, small icon, a channel-name title until the first update, a tap
     * that opens the track recorder menu and a pause action; FLAG_IMMUTABLE is set on each
     * PendingIntent, as newer Android versions require a mutability flag.
     */
    init {
        this.notificationManager = NotificationManagerCompat.from(applicationContext)
        this.builder = NotificationCompat.Builder(applicationContext, applicationContext.getString(R.string.notification_channel_tracking_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(applicationContext.getString(R.string.notification_channel_tracking))
                .setContentIntent(PendingIntent.getActivity(applicationContext, 0, IntentFactory.createMenuItemIntent(applicationContext, MainMenuType.TRACK_RECORDER), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .addAction(TrackRecorderService.createNotificationAction(applicationContext,
                        2131231539,
                        applicationContext.getString(R.string.midalor_pause),
                        TrackRecorderService.NotificationAction.PAUSE))
        // Formats every distance shown in the title.
        this.textFormatter =
                TextFormatter.create(applicationContext)
    }
}

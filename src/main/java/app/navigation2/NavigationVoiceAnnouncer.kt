/*
 * Decides what to speak on each navigation update, remembering what was already said in three
 * sets: crossing feature indices announced at the crossing, indices announced "in x meters", and
 * keys of one-off messages. Each update clears messages that the current on-route and direction
 * state makes stale, drops pending delayed speech and checks the speech preferences. Until the
 * user has been on the route, only the start announcement is made, once per route. After that, at
 * most one off-route, far-off, back-on-route or wrong-direction message is spoken, with an early
 * return; otherwise the next crossing is announced. A route change wipes all memory and pending
 * speech.
 */
package app.navigation2

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.R
import com.zendelix.navigation.VelriNix
import com.zendelix.navigation.VelriNixManager
import com.zendelix.navigation.TTS
import com.zendelix.navigation.getTrueNorthBearing
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import com.zendelix.showcase.content.dradezo.player.DradeZoManager
import com.zendelix.showcase.trackrecorder.RecordingPreferences
import formatting.TextFormatter
import strings.StringTemplate as TextTemplate
import tracking.LocationTracker

class NavigationVoiceAnnouncer(private val context: Context) : VelriNixManager.Listener, LocationTracker.TrackingListener {

    private val tts: TTS
    /**
     * Runs on the main looper; each update, route change and shutdown removes all pending posts,
     * not only one.
     */
    private val handler: Handler
    private val textFormatter: TextFormatter
    /**
     * Read on every callback, so a changed setting applies from the next update.
     */
    private var recordingPreferences: RecordingPreferences

    // Keep track of which crossings/messages we already announced
    private val announcedCrossings: MutableSet<Int>
    private val announcedBeforeCrossing: MutableSet<Int>
    /**
     * Holds meta text keys and the "announcement_start" marker; removeStaleMessages removes keys
     * so they can be spoken again.
     */
    private val announcedMessages: MutableSet<String>
    /**
     * Distance to the route when the user first left it; the far-off check compares against it.
     */
    private var lastOffRouteDistance: Float? = null

    init {
        this.tts = TTS(context).also {
            it.addListener(DradeZoManager.getInstance(context))
        }
        this.handler = Handler(Looper.getMainLooper())
        this.textFormatter =
                TextFormatter.create(context)
        this.recordingPreferences = RecordingPreferences(context)

        this.announcedCrossings = LinkedHashSet()
        this.announcedBeforeCrossing = LinkedHashSet()
        this.announcedMessages = LinkedHashSet()
    }

    /**
     * These tracking callbacks are unused; only the GPS signal change is spoken.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
    }

    override fun onLocationsUpdated(locations: List<Location>) {
    }

    override fun onStateChanged(previous: LocationTracker.TrackingState, current: LocationTracker.TrackingState) {
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
    }

    /**
     * Needs both speech output and voice navigation on; a present signal wins, and a missing one
     * is told apart by whether GPS is still enabled.
     */
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        if (recordingPreferences.getSpeechLevel().isEnabled() && recordingPreferences.isVoiceNavigationEnabled()) {
            if (!gpsSignalMissing) {
                tts.speak(R.string.tracking_gps_available)
            } else if (gpsEnabled) {
                tts.speak(R.string.tracking_gps_lost)
            } else {
                tts.speak(R.string.tracking_gps_deactivated)
            }
        }
    }

    /**
     * When navigation is disabled, the sets and pending posts are kept as they are.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (!NavigationEnabler.isNavigationEnabled(context)) {
            return
        }

        announcedMessages.clear()
        announcedBeforeCrossing.clear()
        announcedCrossings.clear()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onVelriNixUpdated(velriNix: VelriNix) {
        removeStaleMessages(velriNix)

        // Pending crossing speech is dropped before the mute checks, so muting cancels it, and a
        // delayed announcement fires only if no newer update comes before its delay ends;
        // otherwise it is posted again with fresh timing below.
        handler.removeCallbacksAndMessages(null)

        if (!recordingPreferences.getSpeechLevel().isEnabled()) {
            // Voice output muted
            return
        } else if (!recordingPreferences.isVoiceNavigationEnabled()) {
            // Voice instructions disabled
            return
        }

        // LESS selects crossings from the important speech channel; NONE has already returned
        // above.
        val nextCrossing = velriNix.nextCrossing(
                if (recordingPreferences.getSpeechLevel() == SpeechLevel.LESS) OutputChannel.SPEECH_IMPORTANT else OutputChannel.SPEECH)

        // The "announcement_start" key is never removed by removeStaleMessages, so this runs once
        // per route.
        if (!velriNix.wasEverOnRouteBefore) {
            // Initial announcement "Okay, let's go"
            if (!announcedMessages.contains("announcement_start")) {
                tts.speak(R.string.navigation_lets_go)

                val startCrossing = velriNix.startCrossing
                startCrossing?.let {
                    // Off the route the distance to the route is added: a start crossing 60 m
                    // along the route and 200 m away gives 260 m.
                    var distance = it.distance
                    if (!velriNix.onRoute) {
                        distance += velriNix.locationMatch.distanceToRoute
                    }

                    val speech = it.crossing.announcement.speech

                    // A start crossing within 100 m is announced as its crossing speech, with a
                    // linking phrase before any after-crossing text.
                    if (distance <= 100 && speech != null && speech.atCrossing != null) {
                        tts.speak(speech.atCrossing)
                        if (speech.afterCrossing != null) {
                            tts.speak(NavigationUtils.getMetaText(context, velriNix.route,
                                    NavigationUtils.MetaTextKey.CLAUSE_LINKAGE))
                            tts.speak(speech.afterCrossing)
                        }
                    } else if (!velriNix.onRoute) {
                        // Tell the user how far away the route is
                        val isStartNearby = Math.abs(distance - velriNix.locationMatch.distanceToRoute) < 100
                        val distanceToRoute = if (isStartNearby) {
                            // The start crossing is less than 100m along the route
                            NavigationUtils.formatDistance(textFormatter, distance.toDouble(), 50.0)
                        } else {
                            // Otherwise only the distance to the route is announced
                            NavigationUtils.formatDistance(textFormatter, velriNix.locationMatch.distanceToRoute.toDouble(), 50.0)
                        }

                        val direction = velriNix.directionToRoute
                        if (direction != null) {
                            val idRes = NavigationUtils.announcementResourceFor(direction)
                            val directionStr = context.resources.getString(idRes)
                            tts.speak(
                                    TextTemplate.from(context, if (isStartNearby)
                                        R.string.navigation_start_announcement_with_compass_direction
                                    else
                                        R.string.navigation_off_route_announcement_with_compass_direction)
                                            .withDistance(distanceToRoute).withDirection(directionStr).build())
                        } else {
                            tts.speak(
                                    TextTemplate.from(context, if (isStartNearby)
                                        R.string.navigation_start_announcement
                                    else
                                        R.string.navigation_off_route_announcement)
                                            .withDistance(distanceToRoute).build())
                        }
                    }

                    // Marked in both sets so the crossing logic at the end of this method does not
                    // announce the start crossing again.
                    announcedBeforeCrossing.add(it.featureIndex)
                    announcedCrossings.add(it.featureIndex)
                }

                announcedMessages.add("announcement_start")
            }
        } else {
            // Not the initial announcement

            if (velriNix.previousMatchWasOnRoute && !velriNix.onRoute) {
                // We just got off the route (only announce once)
                val key = NavigationUtils.MetaTextKey.BESIDE_THE_TRACK
                // Once said, this branch falls through to the checks below until
                // removeStaleMessages clears the key on returning to the route.
                if (!announcedMessages.contains(key.rawValue)) {
                    if (velriNix.locationMatch.inputType != InputType.MANUAL) {
                        // Don't bother with this information for manual locations
                        tts.speak(NavigationUtils.getMetaText(context, velriNix.route, key))
                    }
                    // The bearing hint is spoken even for manual locations.
                    announceBearing(velriNix)
                    announcedMessages.add(key.rawValue)

                    lastOffRouteDistance = velriNix.locationMatch.distanceToRoute
                    return
                }
            }

            // Needs more than 15 s off the route and a 20 % drift past the first off-route
            // distance: from 40 m, only beyond 48 m.
            if (!velriNix.onRoute &&
                    velriNix.offRouteMillis > 15000) {
                val key = NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK
                if (!announcedMessages.contains(key.rawValue)) {
                    val lastOffRouteDistance = lastOffRouteDistance
                    if (lastOffRouteDistance != null &&
                            velriNix.locationMatch.distanceToRoute > lastOffRouteDistance * 1.2) {
                        // We drifted away somewhat.
                        tts.speak(NavigationUtils.getMetaText(context, velriNix.route, key))
                        announceBearing(velriNix)
                        announcedMessages.add(key.rawValue)
                        return
                    }
                }
            }

            // Reached only when the beside-the-track branch did not return, and always returns, so
            // no crossing speech follows it in the same update.
            if (!velriNix.previousMatchWasOnRoute && velriNix.onRoute) {
                // Announce "Back on the track, " (only announce once)
                val key = NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK
                if (!announcedMessages.contains(key.rawValue)) {
                    tts.speak(NavigationUtils.getMetaText(context, velriNix.route, key))
                    announcedMessages.add(key.rawValue)
                }

                // A crossing already due now is marked so the next updates do not speak it right
                // after the back-on message.
                if (nextCrossing != null && velriNix.shouldAnnounceAtCrossing(nextCrossing)) {
                    // Mark the next crossing as already announced
                    announcedCrossings.add(nextCrossing.featureIndex)
                    announcedBeforeCrossing.add(nextCrossing.featureIndex)
                }

                return
            }

            if (velriNix.wrongDirection) {
                val key = NavigationUtils.MetaTextKey.WRONG_DIRECTION
                if (!announcedMessages.contains(key.rawValue)) {
                    tts.speak(NavigationUtils.getMetaText(context, velriNix.route, key))
                    announcedMessages.add(key.rawValue)
                    return
                }
            }

            // Shares the back-on-track key with the return-to-route message, so only one of the
            // two is spoken until the key is cleared.
            if (velriNix.previousMatchWasWrongDirection && !velriNix.wrongDirection) {
                val key = NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK
                if (!announcedMessages.contains(key.rawValue)) {
                    tts.speak(NavigationUtils.getMetaText(context, velriNix.route, key))
                    announcedMessages.add(key.rawValue)
                    return
                }
            }
        }

        // Regular crossing speech needs the user on the route, heading the right way and with a
        // crossing ahead.
        if (velriNix.onRoute && !velriNix.wrongDirection && nextCrossing != null) {
            val speech = nextCrossing.crossing?.announcement?.speech
            if (speech == null) {
                return
            }

            // Announce "At the intersection: "
            if (!announcedCrossings.contains(nextCrossing.featureIndex)) {
                // At the crossing
                val timeTo = velriNix.approximatedMillisTo(nextCrossing)

                // Under 12 s away, speech is timed 5.5 s before arrival: 9000 ms gives a 3500 ms
                // delay, and 4000 ms clamps to 0 and posts at once; a null or longer time falls to
                // shouldAnnounceAtCrossing.
                if (timeTo != null && timeTo < 12000) {
                    handler.postDelayed(
                            { announceCrossing(nextCrossing, velriNix) },
                            // 5.5 seconds before
                            Math.max(0, timeTo - 5500))
                } else if (velriNix.shouldAnnounceAtCrossing(nextCrossing)) {
                    announceCrossing(nextCrossing, velriNix)
                }
            }

            // Announce "In x meters: "
            if (!announcedBeforeCrossing.contains(nextCrossing.featureIndex) &&
                    velriNix.shouldAnnounceBeforeCrossing(nextCrossing) &&
                    speech.beforeCrossing != null) {
                // Before the crossing
                val beforeCrossing = NavigationUtils.formatTextWithDistanceValue(textFormatter, speech.beforeCrossing, nextCrossing.distance.toDouble())
                // Marked only after formatting gives text, so a null result is tried again on the
                // next update.
                if (beforeCrossing != null) {
                    tts.speak(beforeCrossing)
                    announcedBeforeCrossing.add(nextCrossing.featureIndex)
                }
            }
        }
    }

    fun initialize() {
        tts.initialize()
    }

    /**
     * Also drops pending delayed crossing speech.
     */
    fun shutdown() {
        tts.shutdown()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Checks only the speech level, not the voice navigation flag.
     */
    private fun announceBearing(velriNix: VelriNix) {
        if (!recordingPreferences.getSpeechLevel().isEnabled()) {
            // Voice output muted
            return
        }

        // Needs an off-route state and a bearing on the raw location, since the hint is relative
        // to the heading.
        if (!velriNix.onRoute && velriNix.locationMatch.rawLocation.hasBearing()) {
            var routeDirection = velriNix.directionToRoute
            if (routeDirection != null) {
                // routeDirection is absolute, so we have to subtract the heading
                val bearing = getTrueNorthBearing(velriNix.locationMatch.rawLocation)

                val distance = velriNix.locationMatch.distanceToRoute.toDouble()
                // The absolute route direction minus the true-north heading gives a relative
                // angle, e.g. route at 90° and heading 30° gives 60°.
                val textKey = NavigationUtils.getMetaTextKeyFromAngle(routeDirection - bearing)
                val text = NavigationUtils.getMetaText(context, velriNix.route, textKey)

                val formatted = NavigationUtils.formatTextWithDistanceValue(textFormatter, text, distance)
                if (formatted != null) {
                    tts.speak(formatted)
                }
            }
        }
    }

    /**
     * Called directly or from the handler; the crossing is marked before the speech check, so a
     * crossing without speech is not tried again.
     */
    private fun announceCrossing(nextCrossing: VelriNix.RouteCrossing, velriNix: VelriNix) {
        // Track this crossing
        announcedCrossings.add(nextCrossing.featureIndex)

        val speech = nextCrossing.crossing.announcement.speech
        if (speech == null) {
            return
        }

        // "Next"
        tts.speak(speech.atCrossing)

        // "Keep going <direction name> on <street>"
        if (speech.afterCrossing != null && !speech.afterCrossing.isBlank()) {
            // Mountain pass sign codes skip the linking phrase between the two parts.
            if (!Sign.Code.MOUNTAINPASS_CODES.contains(nextCrossing.crossing.announcement.sign.code)) {
                tts.speak(NavigationUtils.getMetaText(context, velriNix.route,
                        NavigationUtils.MetaTextKey.CLAUSE_LINKAGE))
            }

            tts.speak(speech.afterCrossing)
        }
    }

    /**
     * Heading the wrong way makes the back-on message speakable again; being on the route makes
     * both off-route messages speakable again; being off the route resets the back-on message.
     */
    private fun removeStaleMessages(velriNix: VelriNix) {
        // Clear out any old messages (related to stuff that happened before a U-turn or off-track event)
        if (velriNix.wrongDirection) {
            announcedMessages.remove(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        } else {
            announcedMessages.remove(NavigationUtils.MetaTextKey.WRONG_DIRECTION.rawValue)
        }
        if (velriNix.onRoute) {
            announcedMessages.remove(NavigationUtils.MetaTextKey.BESIDE_THE_TRACK.rawValue)
            announcedMessages.remove(NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
        } else {
            announcedMessages.remove(NavigationUtils.MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        }
    }

    companion object
}

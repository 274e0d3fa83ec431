/*
 * Routes the user into the buddy-beacon screens. The two request methods first check presence
 * through MembershipGates, then open knowledge pages or a login page, or go straight to
 * PelvaNixFragment. Following a share link asks the repository to follow; on success it requests a
 * BUDDY_BEACON sync and takes the same path as watching. Sending and watching share the
 * "pelvanix_knowledgepages" dialog flag. Once stopBeaconWatching or showBuddyBeacons runs with its
 * shown flag true, the flag is suppressed, so later requests skip the pages. getAlertMessage turns
 * the last send time and the sending settings into a status text.
 */
package com.zendelix.showcase.pelvanix

import android.app.Application
import android.content.Context
import android.widget.Toast
import app.avalanche.KnowledgePageFragment
import app.extensions.observeForeverOnce
import app.livedata.UserDataSource
import app.menu.OoiNavigator
import app.pelvanix.ui.PelvaNixFragment
import app.ui.MembershipGates
import com.zendelix.navigation.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.settings.DialogSettingsStore
import com.zendelix.showcase.trackrecorder.RecordingPreferences
import tracking.LocationTracker
import formatting.TextFormatter
import java.util.Date
import java.util.concurrent.TimeUnit

object PelvaNixHelper {

    @JvmStatic
    fun followFromShareLink(fragment: BaseFragment, url: String) {
        // The follow runs asynchronously. The callback treats only an exact true as success, so
        // both false and null show the revoked-link toast.
        RepositoryManager.instance(fragment.requireContext())
            .pelvaNix
            .followUsingShareLink(url)
            .async { followResult ->
                if (followResult == true) {
                    // After the sync request it opens the viewing screen with false, which leaves
                    // the knowledge-page flag unchanged.
                    RepositoryManager.instance(fragment.context).requestSync(Repository.Type.BUDDY_BEACON)
                    stopBeaconWatching(fragment, false)
                } else {
                    Toast.makeText(
                        fragment.requireContext(),
                        fragment.requireContext().getString(R.string.pelvanix_share_link_revoked), Toast.LENGTH_SHORT
                    ).show()
                }
            }
    }

    @JvmStatic
    fun requestSendBeacon(fragment: BaseFragment?, buddyIds: List<String?>) {
        // A null fragment returns at once, with no feedback to the user.
        if (fragment == null) {
            return
        }

        // When the presence check reports false, the user sees a single view page with a login
        // button instead of the sending flow.
        MembershipGates.observeUserPresence(fragment) {
            if (it) {
                // Show knowledgepage if needed
                if (DialogSettingsStore(fragment.requireContext())
                        .shouldShowDialog("pelvanix_knowledgepages")
                ) {
                    val config1: KnowledgePageFragment.Config =
                        KnowledgePageFragment.Config(OoiNavigator.HelpPage.PELVANIX_SEND)
                    val config2: KnowledgePageFragment.Config = KnowledgePageFragment.Config(
                        OoiNavigator.HelpPage.PELVANIX_VIEW,
                        KnowledgePageFragment.ButtonAction.OPEN_FEATURE
                    )
                    // The send page is shown before the view page, under their own dialog tag. On
                    // this branch buddyIds are not forwarded; they reach the fragment only in the
                    // else branch.
                    val configs = listOf(config1, config2)
                    OoiNavigator.showKnowledgePages(
                        fragment,
                        configs,
                        "dialog_bubbybeacon_sending_knowledgepages"
                    )
                } else {
                    // The pages are already suppressed, so the fragment opens directly. False is
                    // passed because no pages were shown on this call.
                    showBuddyBeacons(fragment, buddyIds, false)
                }
            } else {
                OoiNavigator.showKnowledgePageDialog(
                    fragment,
                    KnowledgePageFragment.Config(
                        OoiNavigator.HelpPage.PELVANIX_VIEW,
                        KnowledgePageFragment.ButtonAction.LOGIN
                    )
                )
            }
        }
    }

    @JvmStatic
    fun checkProUser(applicationContext: Application, allowed: (p: Boolean) -> Unit) {
        val userLiveData = UserDataSource.getInstance(applicationContext)

        // The callback gets true only when the user, its membership and isProUser() are all
        // present and true; a null user or membership yields false.
        userLiveData.observeForeverOnce({ userResult ->
            allowed(
                userResult != null
                    && userResult.membership != null
                    && userResult.membership.isProUser())
        })
    }

    @JvmStatic
    fun requestWatchBeacon(
        fragment: BaseFragment,
        shareLink: String?
    ) {
        MembershipGates.observeUserPresence(fragment) {
            if (it) {
                // A share link takes priority over the knowledge-page check, but it is followed
                // only when the presence check passed.
                if (shareLink != null) {
                    followFromShareLink(fragment, shareLink)
                } else {
                    // Show knowledgepage if needed
                    if (!DialogSettingsStore(fragment.requireContext())
                            .shouldShowDialog("pelvanix_knowledgepages")
                    ) {
                        // The check is negated: once the pages are suppressed, watching opens the
                        // view immediately.
                        stopBeaconWatching(fragment, false)
                    } else {
                        OoiNavigator.showKnowledgePage(
                            fragment,
                            KnowledgePageFragment.Config(
                                OoiNavigator.HelpPage.PELVANIX_VIEW,
                                KnowledgePageFragment.ButtonAction.OPEN_FEATURE
                            ), "dialog_bubbybeacon_watching_knowledgepages"
                        )
                    }
                }
            } else {
                // Unlike requestSendBeacon, the failed presence check here opens login directly
                // rather than a knowledge page.
                OoiNavigator.showLogin(fragment, true)
            }
        }
    }

    /**
     * A positive lastBeaconSentAt selects the text by how long ago the beacon was sent. Zero or
     * negative selects it by the sending preferences.
     */
    fun getAlertMessage(context: Context, lastBeaconSentAt: Long): String {
        val message: String
        if (lastBeaconSentAt > 0) {
            val now: Long = System.currentTimeMillis()
            // The age is in whole seconds, truncated. 10.9 s gives 10, which is "just now"; 45 s
            // gives the one-minute text. 61 s or more falls to the clock-time text, and so does a
            // negative age from a future timestamp.
            val sentSecondsAgo: Long =
                TimeUnit.MILLISECONDS.toSeconds(now - lastBeaconSentAt)
            message = if (sentSecondsAgo in 0..10) {
                context.getString(R.string.pelvanix_alert_message_just_now)
            } else if (sentSecondsAgo in 11..60) {
                context.getString(R.string.pelvanix_alert_message_one_minute)
            } else {
                // The time follows the device's 12- or 24-hour setting.
                val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
                val seenAtTime = timeFormat.format(Date(lastBeaconSentAt))
                TextFormatter.create(context, R.string.pelvanix_alert_message_last_seen)
                    .arg(seenAtTime)
                    .build()
            }
        } else {
            // AUTO mode without a started recording gives the while-tracking text, whatever
            // isActive says. Only otherwise does isActive choose between not-sending and not-sent.
            message = if (PelvaNixPreferences(context).sendingMode === PelvaNixPreferences.SendingMode.AUTO
                && RecordingPreferences(context).trackingState !== LocationTracker.TrackingState.STARTED
            ) {
                context.getString(R.string.pelvanix_alert_message_while_tracking)
            } else if (!PelvaNixPreferences(context).isActive) {
                context.getString(R.string.pelvanix_alert_message_not_sending)
            } else {
                context.getString(R.string.pelvanix_alert_message_not_sent)
            }
        }
        return message
    }

    @JvmStatic
    fun stopBeaconWatching(fragment: BaseFragment, knowledgePagesShown: Boolean) {
        // Use delayed show overlay action to wait until new fragment is shown
        val toolbarFragment = fragment.delegate.findToolbarFragment()
        // Per the existing comment, the listener enables the BUDDY_BEACON overlay on a later map
        // interaction, after the new fragment appears. Without a toolbar fragment or map handler,
        // no listener is added.
        toolbarFragment?.getMapHandler()?.let {
            it.addInteractionListener { mapInteraction: MapBoxFragment.MapInteraction ->
                showPelvaNixOverlay(
                    mapInteraction
                )
            }
        }

        // Suppressing the flag here makes later watch and send requests skip the knowledge pages.
        if (knowledgePagesShown) {
            val dialogSettings = DialogSettingsStore(fragment.requireContext())
            dialogSettings.suppressDialog("pelvanix_knowledgepages")
        }

        // If the caller already is PelvaNixFragment, no new instance is pushed. Otherwise one
        // opens with a null id list.
        if (fragment !is PelvaNixFragment) {
            fragment.delegate.showFragment(PelvaNixFragment.newInstance(null), null)
        }
    }

    private fun showPelvaNixOverlay(mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.setOverlayEnabled(BaseMapOverlay.Name.BUDDY_BEACON, true)
    }

    @JvmStatic
    fun showBuddyBeacons(
        fragment: BaseFragment,
        buddyIds: List<String?>,
        knowledgePageShown: Boolean
    ) {
        if (knowledgePageShown) {
            val dialogSettings = DialogSettingsStore(fragment.requireContext())
            dialogSettings.suppressDialog("pelvanix_knowledgepages")
        }

        // Null ids are dropped first, so ["a", null] reaches the fragment as ["a"].
        fragment.delegate.showFragment(PelvaNixFragment.newInstance(buddyIds.filterNotNull()), null)
    }
}

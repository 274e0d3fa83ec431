package account

import app.ui.MembershipGates
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Buddy beacons are a pro feature: only a logged-in user with pro membership may show them on
 * the map. No user counts as no access.
 */
fun hasBuddyBeaconAccess(user: User?): Boolean = MembershipGates.isProUser(user)

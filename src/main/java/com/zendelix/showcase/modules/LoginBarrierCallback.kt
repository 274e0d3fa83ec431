/*
 * Runs the given action only when the user is logged in. Otherwise it shows the route planner
 * login alert with OK and cancel buttons and does not run the action.
 */
package com.zendelix.showcase.modules

import app.dialog.AlertDialogFragment
import com.zendelix.navigation.R

public class LoginBarrierCallback(
    private val onLoggedIn: () -> Unit,
    private val fragment: MidaLorFragment,
) : (Boolean) -> Unit {
    override fun invoke(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            onLoggedIn.invoke()
        } else {
            // The fixed tag is the key handed to showDialogIfAbsent for this alert.
            fragment.showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setTitle(fragment.resources.getString(R.string.alert_routeplanner_login_before_third_point_head))
                    .setMessage(fragment.resources.getString(R.string.alert_routeplanner_login_before_third_point_text))
                    .setPositiveButton(fragment.getString(R.string.ok))
                    .setNegativeButton(fragment.getString(R.string.cancel))
                    .build(),
                "tour_planner_login_barrier"
            )
        }
    }
}

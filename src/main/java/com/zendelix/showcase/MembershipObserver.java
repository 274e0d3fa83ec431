/*
 * Shows the subscription-end reminder once for a pro user: checkProSubscriptions attaches it to
 * the purchases LiveData, and on the first emission it asks the reminder which of the membership's
 * subscriptions is expiring, opens SubscriptionEndReminderFragment for that id, and marks the
 * reminder shown either way.
 */
package com.zendelix.showcase;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.settings.SubscriptionEndReminder;

import app.paywall.SubscriptionEndReminderFragment;
import purchase.BillingViewModel;

import java.util.List;

public class MembershipObserver implements Observer<List<BillingViewModel.SubscriptionData>> {

    private final MainActivity mainActivity;
    private final LiveData liveData;
    private final SubscriptionEndReminder reminder;
    private final User user;

    public MembershipObserver(final MainActivity mainActivity, final LiveData liveData, final SubscriptionEndReminder reminder,
                              final User user) {
        this.mainActivity = mainActivity;
        this.liveData = liveData;
        this.reminder = reminder;
        this.user = user;
    }

    @Override
    public void onChanged(List<BillingViewModel.SubscriptionData> subscriptionData) {
        // Removing itself first makes this a one-shot observer.
        liveData.removeObserver(this);

        String subscriptionID = reminder.getExpiringSubscriptionId(
                subscriptionData, user.getMembership().getSubscriptions());
        if (subscriptionID != null) {
            mainActivity.showFragment(SubscriptionEndReminderFragment.newInstance(subscriptionID), null);
        }
        reminder.markReminderShown();
    }
}

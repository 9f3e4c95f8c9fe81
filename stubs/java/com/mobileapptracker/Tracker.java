// Stand-in for MobileAppTracker (HasOffers' attribution SDK): its install referrer receiver hands the
// referrer to MobileAppTracker, which keeps it.
package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Tracker extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		MobileAppTracker.installReferrer = intent.getStringExtra("referrer");
	}
}

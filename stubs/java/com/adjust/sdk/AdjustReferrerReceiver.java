// Stand-in for the Adjust SDK (ad attribution service): its install referrer receiver hands the
// referrer to Adjust, which keeps it.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Adjust.referrer = intent.getStringExtra("referrer");
	}
}

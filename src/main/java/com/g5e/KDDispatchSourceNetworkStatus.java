/*
 * Pushes a network status flag each time the system broadcasts a connectivity change. The receiver
 * is registered only when a ConnectivityManager is available and is unregistered on Cancel.
 */
package com.g5e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class KDDispatchSourceNetworkStatus extends KDNativeDispatchSource {

		 public static final int KD_DISPATCH_NETWORKSTATUS_OFFLINE = 1;
		 public static final int KD_DISPATCH_NETWORKSTATUS_LAN = 2;
		 public static final int KD_DISPATCH_NETWORKSTATUS_WLAN = 4;
		 public static final int KD_DISPATCH_NETWORKSTATUS_WWAN = 8;

		 private BroadcastReceiver m_receiver = new BroadcastReceiver() {			 
			@Override
			public void onReceive(Context context, Intent intent) {
				onConnectivityAction();
			}
		};
		
		private ConnectivityManager m_manager;
		
		KDDispatchSourceNetworkStatus(Context context) {
			super(context);
			m_manager = (ConnectivityManager)m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (m_manager != null)
				m_Context.registerReceiver(m_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
				
		@Override
		public void Cancel() {			
			if (m_receiver != null) {
				m_Context.unregisterReceiver(m_receiver);
				// Nulling the receiver makes a second Cancel skip unregistering.
				m_receiver = null;
			}
			super.Cancel();
		}
		
		private void onConnectivityAction() {
			// No active or connected network gives OFFLINE (1) and Wi-Fi gives WLAN (4). Any other
			// connected type gives WWAN (8), so LAN (2) is never pushed.
			long status = KD_DISPATCH_NETWORKSTATUS_OFFLINE;
			NetworkInfo activeNetwork = m_manager.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected())
				status = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) ? KD_DISPATCH_NETWORKSTATUS_WLAN : KD_DISPATCH_NETWORKSTATUS_WWAN;
			PushData(status);    		
		}
}

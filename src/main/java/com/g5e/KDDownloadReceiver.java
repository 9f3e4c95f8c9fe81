/*
 * Broadcast receiver that starts the launcher activity in a new task, with activities above it
 * cleared. For a download-complete broadcast it first queries DownloadManager by the broadcast id,
 * and returns without launching when no row matches or the status is failed.
 */
package com.g5e;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class KDDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = downloadManager.query(query);
			if (c == null)
				return;
			// Only relaunch for a known download that did not fail
			try {
				// The finally block closes the cursor on both early returns as well.
				if (!c.moveToFirst())
					return;
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if (status == DownloadManager.STATUS_FAILED)
					return;
			} finally {
				c.close();
			}
        }
        
        Intent intentToLaunchThisActivityFromNotification = 
                new Intent(context, KDLauncherActivity.class);
        // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP brings an
        // existing instance forward instead of stacking another.
        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);     

        context.startActivity(intentToLaunchThisActivityFromNotification);       
    }
}

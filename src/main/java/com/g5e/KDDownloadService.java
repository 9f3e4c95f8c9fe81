/*
 * Service stub whose onBind returns null, so binding yields no interface.
 */
package com.g5e;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class KDDownloadService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for Firebase messaging's FirebaseMessagingService (not on Maven Central): no push service is
// reachable here, so messages and tokens arrive only when a caller (a test) hands them to onMessageReceived or
// onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

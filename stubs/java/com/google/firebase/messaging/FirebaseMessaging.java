// Stand-in for Firebase messaging's FirebaseMessaging (not on Maven Central): no push service is reachable
// here, so a registration token can't be had and asking for one fails as it does without a connection.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

public class FirebaseMessaging {
    private static FirebaseMessaging sInstance;

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        return source.getTask();
    }
}

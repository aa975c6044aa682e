// Stand-in for Firebase messaging's RemoteMessage (not on Maven Central): a push message as the Bundle it
// arrived in; the app reads the bundle and fills the data map itself.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public final class RemoteMessage {
    public Bundle bundle;
    public Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}

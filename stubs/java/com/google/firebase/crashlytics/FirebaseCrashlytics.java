// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (not on Maven Central): no crash report service is
// reachable here, so it only keeps whether collection is enabled.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private Boolean mCollectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(Boolean enabled) {
        mCollectionEnabled = enabled;
    }
}

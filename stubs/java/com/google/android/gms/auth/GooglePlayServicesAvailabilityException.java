// Stand-in for Play services auth's GooglePlayServicesAvailabilityException (not on Maven Central), here only
// because google-api-client-android needs it (its GoogleAccountCredential catches it); the app itself calls none of
// it. It is a sign-in failure because Play services are missing or out of date.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}

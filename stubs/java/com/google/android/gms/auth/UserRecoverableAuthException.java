// Stand-in for Play services auth's UserRecoverableAuthException (not on Maven Central), here only because
// google-api-client-android needs it (its UserRecoverableAuthIOException wraps it); the app itself calls none of
// it. It is a sign-in failure the user can resolve in the activity its Intent starts (for instance by granting
// access).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}

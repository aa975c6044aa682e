// Stand-in for Play services auth's UserRecoverableAuthException (not on Maven Central): a sign-in failure the
// user can resolve in the activity its Intent starts (for instance by granting access).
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

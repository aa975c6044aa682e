// Stand-in for Play services auth's GoogleAuthException (not on Maven Central), here only because
// google-api-client-android needs it (its auth exceptions wrap it); the app itself calls none of it. It is the
// failure of a Google sign-in token request.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}

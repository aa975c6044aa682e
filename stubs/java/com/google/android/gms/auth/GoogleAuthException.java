// Stand-in for Play services auth's GoogleAuthException (not on Maven Central): the failure of a Google sign-in
// token request, which google-api-client-android's auth exceptions wrap.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}

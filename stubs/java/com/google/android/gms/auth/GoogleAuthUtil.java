// Stand-in for Play services auth's GoogleAuthUtil (not on Maven Central), here only because
// google-api-client-android needs it (its GoogleAccountCredential asks it for OAuth tokens); the app itself calls
// none of it. There is no Google sign-in service here, so no token can be had: getToken fails as it does on a
// device without Play services.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        throw new GoogleAuthException("Google sign-in is not available");
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}

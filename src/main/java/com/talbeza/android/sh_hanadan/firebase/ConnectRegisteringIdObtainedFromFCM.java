/*
 * Sends a device's FCM token to the users API endpoint on a low-priority background thread. The
 * static registering flag blocks further calls while a request is running. A 200 response removes
 * the locally saved token; a 401 response re-authenticates with the saved account and password,
 * and on success calls registerFcmToken again with the same arguments. A null response or any
 * other status leaves the token in place.
 */
package com.talbeza.android.sh_hanadan.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.SLIM;
import com.talbeza.android.sh_hanadan.util.GeneralWebApiParamCreater;

import java.net.HttpURLConnection;

/**
 * Cloud Messagingから取得したデバイストークンを登録する
 */
public class ConnectRegisteringIdObtainedFromFCM {

    /**
     * Base URL for the users API; the user ID and "/register_gcm" are appended to it in regist.
     */
    public final static String usersApiPath = SLIM.storeUrl("api4app/v1/users/");

    /**
     * Set before the worker thread starts and cleared once the request returns; while it is true,
     * calls to registerFcmToken return at once and send nothing.
     */
    public static volatile boolean registering = false;

    public static void registerFcmToken(final Context context, final MGAccountManager accountManager,
                                        final MGDatabaseManager databaseManager, final String userId, final String fcmToken)
    {
        // A null accountManager, databaseManager or userId also returns without sending anything;
        // fcmToken is not checked here.
        if (registering == true || accountManager == null || databaseManager == null || userId == null) {
            return;
        }
        registering = true;
        Thread connectionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MGConnectionManager.MGResponse response = regist(context, accountManager, databaseManager, userId, fcmToken);
                // The flag is cleared before the response is handled, so the retry in the 401
                // branch is not blocked by its own flag.
                registering = false;
                if (response == null) {
                    return;
                }
                int responseCode = response.statusCode;
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    //  tokenの送信が成功したので ローカルに保存してるtokenを削除する
                    String KEY_FCM_TOKEN = "FCM_TOKEN";
                    SharedPreferences savedFCMToken = context.getSharedPreferences(KEY_FCM_TOKEN, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = savedFCMToken.edit();
                    // Putting null for a key removes it from SharedPreferences; both the
                    // preferences file and the key are named FCM_TOKEN.
                    editor.putString("FCM_TOKEN", null);
                    editor.apply();
                } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                    // onError returns false, and a failed re-authentication (b false) stops here,
                    // so the token stays saved.
                    accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public boolean onError(int i, String s) {
                            return false;
                        }

                        @Override
                        public void onResult(boolean b, int i, String s) {
                            if (b) {
                                registerFcmToken(context, accountManager, databaseManager, userId, fcmToken);
                            }
                        }
                    });
                }
            }
        });
        // Registration runs at the lowest thread priority.
        connectionThread.setPriority(Thread.MIN_PRIORITY);
        connectionThread.start();
    }

    private static MGConnectionManager.MGResponse regist(Context context, MGAccountManager accountManager,
                                                         MGDatabaseManager databaseManager, String userId, String fcmToken) {
        MGConnectionManager.MGResponse response = null;
        // An empty or null userId sends no request and returns a response object whose resultCode
        // is set to "100".
        if (userId == null || userId.length() == 0) {
            response = new MGConnectionManager.MGResponse();
            response.resultCode = "100";

        } else {
            // For example, userId "42" gives usersApiPath + "42/register_gcm".
            String url = usersApiPath + userId + "/register_gcm";

            final int applicationCode = 12;
            final String appDetailCode = "SHXM07A";
            String version = "1.2.23";
            String params = GeneralWebApiParamCreater.createParams(applicationCode, appDetailCode, version, null, null, null);
            // The token is appended to the common parameters as an extra GCM_TOKEN field.
            String gcmToken = "&GCM_TOKEN=" + fcmToken;
            params += gcmToken;
            response = MGConnectionManager.request(url, params, true, true, 3, 2 * 1000L);
        }
        return response;
    }
}

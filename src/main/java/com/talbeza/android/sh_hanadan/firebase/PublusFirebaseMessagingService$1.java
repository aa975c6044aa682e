package com.talbeza.android.sh_hanadan.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Completion callback for an FCM token fetch: stores the token and, when allowed, registers it
 * through ConnectRegisteringIdObtainedFromFCM.
 */
public class PublusFirebaseMessagingService$1 implements OnCompleteListener<String> {
    public final Context context;

    public PublusFirebaseMessagingService$1(Context context) {
        this.context = context;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public void onComplete(@NonNull Task<String> task) {
        // On failure the stored token is left unchanged and nothing is registered.
        if (!task.isSuccessful()) {
            Log.w("PUBLIS", "Fetching FCM registration token failed", task.getException());
            return;
        }
        String token = task.getResult();
        Context context = this.context;
        SharedPreferences.Editor editor = context.getSharedPreferences("FCM_TOKEN", 0).edit();
        editor.putString("FCM_TOKEN", token);
        editor.apply();
        String deviceId = context.getSharedPreferences("KEY_DEVICE_ID", 0).getString("KEY_DEVICE_ID", null);
        // The token is already saved at this point; registration runs on every API level above 28,
        // and below that only once "KEY_DEVICE_ID" holds a value.
        if (Build.VERSION.SDK_INT > 28 || deviceId != null) {
            PBApplication application;
            if (context instanceof PBApplication) {
                application = (PBApplication) context;
            } else {
                // A context that is neither the application nor an Activity skips registration. An
                // Activity's application must be a PBApplication, or the cast fails.
                if (!(context instanceof Activity)) {
                    return;
                }
                application = (PBApplication) ((Activity) context).getApplication();
            }
            MGDatabaseManager databaseManager = application.getMGDatabaseManager();
            ConnectRegisteringIdObtainedFromFCM.registerFcmToken(context, application.getMGAccountManager(), databaseManager,
                    application.getDid(), token);
        }
    }
}

/*
 * Receives Firebase Cloud Messaging pushes, drops those switched off by the user's settings or
 * lacking required fields, and hands the rest to PublusFCMWorker through WorkManager as unique
 * work. saveGcmSettings copies the two notification switches from PublisPreferenceManager into the
 * FCM_PROCESS preferences that onMessageReceived reads, so it must run before pushes can be shown;
 * a switch that was never saved reads as 0 and suppresses its pushes. onNewToken only sets a flag,
 * while TokenFetchCompleteListener stores a fetched token and, when allowed, registers it through
 * ConnectRegisteringIdObtainedFromFCM.
 */
package com.talbeza.android.sh_hanadan.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class PublusFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Four collapse keys mapped to resource ids; within this class the map serves only as the list
     * of accepted collapse keys, so a push with any other key is dropped.
     */
    public static final HashMap<String, Integer> notificationIdByCollapseKey = new HashMap<>();
    static {
        notificationIdByCollapseKey.put("new_pub_notification", R.id.gcm_collaplse_key_type1);
        notificationIdByCollapseKey.put("other_no1_notification", R.id.gcm_collaplse_key_type2);
        notificationIdByCollapseKey.put("other_no2_notification", R.id.gcm_collaplse_key_type3);
        notificationIdByCollapseKey.put("contents_notification", R.id.gcm_collaplse_key_type4);
    }

    // GCM設定を保存
    public static void saveGcmSettings(Context context) {
        SharedPreferences fcmProcess = context.getSharedPreferences("FCM_PROCESS", MODE_PRIVATE);
        SharedPreferences.Editor editor = fcmProcess.edit();
        PublisPreferenceManager publisPreferenceManager = PublisPreferenceManager.getInstance();

        // Both values are unboxed into putInt, so each must be a non-null Integer in
        // PublisPreferenceManager.
        editor.putInt(context.getString(R.string.setting_key_gcm_sequel),
                (Integer) publisPreferenceManager.get(R.string.setting_key_gcm_sequel));
        editor.putInt(context.getString(R.string.setting_key_gcm),
                (Integer) publisPreferenceManager.get(R.string.setting_key_gcm));

        editor.apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // データが未作成の場合、予約済みのキー以外の文字列をBundleから取り出す
        if (remoteMessage.data == null) {
            // Only String-valued extras are kept, and keys starting with google. or gcm. are
            // skipped, as are from, message_type and collapse_key; for example, the extras
            // google.sent_time, from and title leave just title.
            Bundle bundle = remoteMessage.bundle;
            ArrayMap<String, String> dataMap = new ArrayMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String stringValue = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                            && !key.equals("message_type") && !key.equals("collapse_key")) {
                        dataMap.put(key, stringValue);
                    }
                }
            }
            remoteMessage.data = dataMap;
        }
        Map<String, String> data = remoteMessage.data;
        // collapse_key is read from the raw bundle because a map built above leaves it out.
        String collapseKey = remoteMessage.bundle.getString("collapse_key");
        boolean isContentsNotification = collapseKey != null && collapseKey.equals("contents_notification");

        // GCM通知_コンテンツ向け or GCM通知_コンテンツ以外向け が 表示しない になっている場合に表示しない
        SharedPreferences fcmProcess = getSharedPreferences("FCM_PROCESS", MODE_PRIVATE);
        // Contents pushes are gated by setting_key_gcm_sequel and all others by setting_key_gcm; a
        // stored 0 and a missing value both mean do not show.
        int key = isContentsNotification ? R.string.setting_key_gcm_sequel : R.string.setting_key_gcm;
        if (fcmProcess.getInt(getString(key), 0) == 0) {
            return;
        }

        String message  = data.get("message");
        String title    = data.get("title");
        String url      = data.get("url");
        String largeIconUrl     = data.get("large_icon_url");
        String pictureUrl       = data.get("picture_url");
        String sequelId         = data.get("sequel_id");

        // 必須パラメータが無い場合、表示しない
        boolean necessary = (message != null && collapseKey != null && notificationIdByCollapseKey.containsKey(collapseKey));

        // コンテンツ向けの場合、sequelIdも必須
        if (isContentsNotification) {
            // A contents push also needs sequel_id, so a contents_notification push that has a
            // message but no sequel_id stops here.
            necessary = necessary && (sequelId != null);
        }
        if (!necessary) {
            return;
        }

        // FCMで受け取ったデータをWorker向けに詰める
        Data inputData  = new Data.Builder()
                .putString("message", message)
                .putString("title", title)
                .putString("url", url)
                .putString("large_icon_url", largeIconUrl)
                .putString("picture_url", pictureUrl)
                .putString("collapse_key", collapseKey)
                .build();
        // title, url, large_icon_url and picture_url are optional and may reach the worker as
        // null. The request is enqueued as unique work named PUBLUS_FCM_WORKER with KEEP, so while
        // an earlier request under that name is pending or running, this push is discarded.
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PublusFCMWorker.class)
                .setInputData(inputData)
                .build();

        // 同名の作業が既にある場合は追加しない
        WorkManager.getInstance().beginUniqueWork("PUBLUS_FCM_WORKER", ExistingWorkPolicy.KEEP, workRequest).enqueue();
    }

    @Override
    public void onNewToken(String newToken) {
        // 次回、トークンを強制的に取得させる
        Context context = getApplicationContext();
        // newToken itself is not saved; only IS_FORCE_GET_FCM_TOKEN is set to true in the
        // FCM_TOKEN preferences.
        SharedPreferences fcmPreferences = context.getSharedPreferences("FCM_TOKEN", MODE_PRIVATE);
        SharedPreferences.Editor editor = fcmPreferences.edit();
        editor.putBoolean("IS_FORCE_GET_FCM_TOKEN", true);
        editor.apply();
    }

    /**
     * On failure it logs and stores nothing. On success it saves the token, then registers it only
     * when the device runs above API 28 (Android 9) or a KEY_DEVICE_ID value is stored.
     */
    public static class TokenFetchCompleteListener implements OnCompleteListener<String> {
        public final Context context;

        public TokenFetchCompleteListener(Context context) {
            this.context = context;
        }

        @Override // com.google.android.gms.tasks.OnCompleteListener
        public void onComplete(@NonNull Task<String> task) {
            if (!task.isSuccessful()) {
                Log.w("PUBLIS", "Fetching FCM registration token failed", task.getException());
                return;
            }
            String token = task.getResult();
            Context context = this.context;
            SharedPreferences.Editor editor = context.getSharedPreferences("FCM_TOKEN", Context.MODE_PRIVATE).edit();
            editor.putString("FCM_TOKEN", token);
            editor.apply();
            String deviceId = context.getSharedPreferences("KEY_DEVICE_ID", Context.MODE_PRIVATE).getString("KEY_DEVICE_ID", null);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || deviceId != null) {
                PBApplication application;
                // Registration needs the PBApplication, taken directly or through an Activity's
                // getApplication; any other context returns with the token saved but not
                // registered.
                if (context instanceof PBApplication) {
                    application = (PBApplication) context;
                } else {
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
}

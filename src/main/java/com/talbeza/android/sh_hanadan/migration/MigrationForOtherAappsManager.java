/*
 * Asks the server for the address of a migration page on a new thread, then opens that page in
 * DefaultWebActivity. startMigration only spawns the thread. ShowMigrationPageRunnable.run builds
 * the request URL from the application's did, sends it through MGConnectionManager and parses the
 * body with parseGetMigrationForGson. A zero result code with a non-empty url starts the web
 * screen. A nonzero code posts an error dialog to the main thread through the shared mainHandler.
 * A body that fails to parse, or that carries no url, ends the run silently.
 */
package com.talbeza.android.sh_hanadan.migration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talbeza.android.sh_hanadan.DefaultWebActivity;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.SLIM;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * マイグレーション画面のためのクラスです。<br>
 */
public class MigrationForOtherAappsManager {
    // Handler for UI thread
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * マイグレーション画面のURLをサーバーから取得して表示します。通信は別スレッドで行います。
     */
    public static void startMigration(Context context) {
        // run() makes a blocking request, so it runs on a new thread and the caller returns at
        // once; each call starts its own thread.
        new Thread(new ShowMigrationPageRunnable(context)).start();
    }

    /**
     * マイグレーション画面のURLを取得して、その画面を表示するRunnableクラスです。
     */
    public static class ShowMigrationPageRunnable implements Runnable {
        /**
         * Used both to start DefaultWebActivity and, when it is an Activity, as the owner of the
         * error dialog.
         */
        public final Context context;

        public ShowMigrationPageRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // The did comes from the application object, so the context must belong to a
            // PBApplication or this cast throws.
            String did = ((PBApplication)context.getApplicationContext()).getDid();

            StringBuilder connectUrl = new StringBuilder(SLIM.storeUrl("api4app/v1/migration"));
            connectUrl.append("?did=").append(did).append("&aid=");

            String[] aids = SLIM_CONFIG.APP_IDS;
            connectUrl.append("SHXM07A");
            connectUrl.append("&aver=").append("1.2.23");
            MGConnectionManager.MGResponse response = null;

            // connect
            response = MGConnectionManager.request(connectUrl.toString(), null, true, true, -1, -1);
            // A null response is replaced by an empty MGResponse, so the result-code check below
            // still runs instead of throwing on response.resultCode.
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }

            // response hundle
            int errorCode = MGConnectionManager.getResultCode(response.resultCode);
            // Only a result of 0 leads to the page; every other value takes the error-dialog
            // branch.
            if (errorCode == 0) {
                MigrationForGson migrationForGson = parseGetMigrationForGson(response.body);
                // A body that is missing or unparseable, or an empty url, ends the run with no
                // page and no dialog.
                if(migrationForGson == null) {
                    return;
                }
                final String url = migrationForGson.getUrl();
                if (url == null || url.isEmpty()) {
                    return;
                }
                //ページ表示へ遷移
                Intent webActivityIntent = new Intent();
                webActivityIntent.setClass(context, DefaultWebActivity.class);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
                if (!(context instanceof Activity)) {
                    webActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                webActivityIntent.setData(Uri.parse(url));
                Bundle bundle = new Bundle();
                // The three switches go into a nested Bundle stored under the key "extra", so the
                // web screen must read them from that bundle, not as top-level extras.
                bundle.putBoolean("useExtInterface", true);
                bundle.putBoolean("fullscreen", true);
                bundle.putBoolean("withoutFooter", true);
                webActivityIntent.putExtra("extra", bundle);
                context.startActivity(webActivityIntent);
            } else {
                // show error dialog
                MigrationForOtherAappsManager.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A context that is not an Activity cannot host a dialog, so in that case
                        // the error shows nothing.
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            // The dialog is skipped when the activity is already finishing, since
                            // it is closing by the time the posted task runs.
                            if (activity.isFinishing()) {
                                Log.w("PUBLIS", "MigrationForOtherAappsManager:showErrorDialog() Activity is finishing.");
                                return;
                            }
                            String message = activity.getString(R.string.connect_error_msg);
                            String positiveStr = activity.getString(R.string.MGV_DLG_LABEL_OK);
                            MGDialogManager.showSingleBtnAlertDialog(activity, message, positiveStr, null);
                        }
                    }
                });
            }
        }

        /**
         * レスポンスをMigrationForGsonオブジェクトに変換します。
         * @param responseData   レスポンス本文
         * @return   変換したMigrationForGsonオブジェクト。変換または読み込みに失敗した場合はnull
         */
        private MigrationForGson parseGetMigrationForGson(byte[] responseData) {
            // Stays null when responseData is null or when Gson throws one of the two caught
            // exceptions, and the caller treats null as "do nothing".
            MigrationForGson migrationForGson = null;
            InputStreamReader forgson = null;
            if (responseData != null) {
                try {
                    ByteArrayInputStream bin = new ByteArrayInputStream(responseData);
                    forgson = new InputStreamReader(bin);
                    // Gson fills url from the JSON key "url"; a body without that key gives an
                    // object whose getUrl() returns null.
                    migrationForGson = new Gson().fromJson(forgson,MigrationForGson.class);
                } catch (JsonSyntaxException je) {
                    // 変換に失敗
                    Log.e("PUBLIS", "MigrationForOtherAappsManager:parseGetMigrationForGson:" + je.getMessage());
                } catch (JsonIOException jie) {
                    Log.e("PUBLIS", "MigrationForOtherAappsManager:parseGetMigrationForGson:" + jie.getMessage());
                }
            }

            return migrationForGson;
        }
    }
}

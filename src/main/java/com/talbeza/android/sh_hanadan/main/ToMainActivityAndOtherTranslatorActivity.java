/*
 * Receives launches from other apps and starts MainActivity. Up to API 28, onResume proceeds only
 * when a device ID is already stored or READ_PHONE_STATE is granted; otherwise it requests the
 * permission and retries on grant. Before forwarding on that path, it creates and initializes the
 * application implementation if none exists. forwardToMain resolves the URI, stores it on the
 * application, starts MainActivity without data, may start the download service, and then
 * finishes.
 */
package com.talbeza.android.sh_hanadan.main;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDownloadService;
import com.talbeza.android.sh_hanadan.permission.PermissionConfig;
import com.talbeza.android.sh_hanadan.util.PermissionUtils;
import com.talbeza.android.util.MultipleUsersUtils;

import java.util.Map;

/**
 * 他アプリからの呼び出しを受けてMainActivityを起動するためのActivity。
 * <p>
 * 必要に応じて権限を確認し、{@link #forwardToMain(Activity)}でMainActivityを起動する。
 */
public class ToMainActivityAndOtherTranslatorActivity extends Activity {
    public final static int defaultValue = 0;

    /**
     * IntentのDataをユーザエージェントに登録してMainActivityを起動する。
     * @param activity 呼び出し元のActivity
     */
    public static void forwardToMain(Activity activity)
    {
        //サブアカウントの場合実行しない
        if (!MultipleUsersUtils.isPrimaryUser(activity)) {
            Toast.makeText(
                    activity,
                    R.string.subaccount_not_supported,
                    Toast.LENGTH_LONG
                ).show();
            activity.finish();
            return;
        }

        Intent appIntent = activity.getIntent();

        Uri dataUri = appIntent.getData();
        // Extrasに指定があればそちらを優先する
        Bundle bundle = appIntent.getExtras();
        if( null != bundle ){
            String jsonStr = bundle.getString("url");
            if( null != jsonStr ){
                dataUri = Uri.parse(jsonStr);
            }

            // The "data" extra is a resource ID. It is used only when it is positive and neither
            // the Intent data nor the "url" extra gave a URI; the string it names is then parsed
            // as the URI.
            int id = appIntent.getExtras().getInt("data", -1);
            if (id > 0) {
                String idStr = activity.getResources().getString(id);
                if (null == dataUri && null != idStr) {
                    dataUri = Uri.parse(idStr);
                }
            }
        }

        if (dataUri != null) {
            // Uriのstringをユーザエージェントに登録
            PBApplication application = (PBApplication)activity.getApplication();
            String URLStr = dataUri.toString();

            // 排他的にアクセスするための synchronized
            synchronized (application) {
                application.getApplicationImpl().setUserAgent(URLStr);
            }
        }

        // メインアクティビティを起動
        Intent mainActivityIntent = new Intent(Intent.ACTION_MAIN);
        mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainActivityIntent.setComponent(new ComponentName(activity, MainActivity.class));
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity in the task and removes the
        // activities above it. The URI reaches MainActivity only through the value stored on the
        // application.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Dataは渡さない。
        activity.startActivity(mainActivityIntent);

        // 指定があれば他のサービスも起動 (このアプリが指定するダウンロードサービスのみ)
        String otherServiceName = appIntent.getStringExtra("OTHER_SERVICE");
        // The service starts only when OTHER_SERVICE names exactly MGDownloadService's class; any
        // other value, or none, is ignored. It receives the resolved dataUri, which may be null.
        if (MGDownloadService.class.getName().equals(otherServiceName)) {
            Intent otherServiceIntent = new Intent();
            otherServiceIntent.setClassName(activity, otherServiceName);
            otherServiceIntent.setData(dataUri);

            try {
                // startService can throw IllegalStateException when the app may not start a
                // background service. The exception is swallowed and the activity still finishes.
                activity.startService(otherServiceIntent);
            } catch (IllegalStateException e) {
                // サービスを起動できない場合は無視する
            }
        }


        activity.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Android 10以降は権限を確認せずに起動する
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            forwardToMain(this);
            return;
        }

        // The preferences file and the key inside it share the name KEY_DEVICE_ID. A stored
        // non-null value is enough to skip the permission request.
        SharedPreferences pref = this.getSharedPreferences("KEY_DEVICE_ID", Activity.MODE_PRIVATE);

        boolean checkIMEI = false;
        if (null != pref.getString("KEY_DEVICE_ID", null)) {
            checkIMEI = true;
        }else if(PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)){
            checkIMEI = true;
        }

        // 端末IDが保存済みか権限が許可済みなら起動し、そうでなければ権限を要求する
        checkPermissionAndStart(checkIMEI);
    }

    /**
     * 権限が確認済みであれば初期化してMainActivityを起動し、そうでなければ権限を要求する。
     * @param check 権限が確認済みかどうか
     */
    public final void checkPermissionAndStart(boolean check)
    {
        if (check) {
            PBApplication pbApplication = (PBApplication)getApplication();
            // The implementation is created and initApp runs only when applicationImpl is still
            // null; later calls reuse it.
            if (pbApplication.applicationImpl == null) {
                // 初期化する。
                PBApplication.PBApplicationForStandard standard =
                        pbApplication.new PBApplicationForStandard(pbApplication);
                pbApplication.applicationImpl = standard;
                standard.initApp();
            }
            forwardToMain(this);
        } else {
            Map<Integer, PermissionConfig.PermissionInfo> permissionInfo = PermissionConfig.permissionInfos;
            // Uses request code 1. A grant calls this method again with true, which reaches the
            // initialization branch. A refusal finishes the activity without starting
            // MainActivity.
            PermissionUtils.requestPermission(this, 1, new PermissionUtils.CheckPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    checkPermissionAndStart(true);
                }

                @Override
                public void cancel() {
                    // 権限が許可されなかった場合は終了する
                    finish();
                }
            });
        }
    }
}

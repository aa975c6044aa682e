/*
 * Checks runtime permissions and, when one is missing, opens PermissionActivity to request it. The
 * caller's listener is passed through the static pendingListener because the Intent carries only
 * the permission id. requestPermission turns the id into a permission name through
 * PermissionConfig, then either calls onPermissionGranted at once or starts the activity.
 */
package com.talbeza.android.sh_hanadan.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_hanadan.permission.PermissionActivity;
import com.talbeza.android.sh_hanadan.permission.PermissionConfig;

public class PermissionUtils {

    /**
     * パーミッションの許可／不許可の結果を通知するリスナ
     */
    public interface CheckPermissionListener {
        /** パーミッション許可時に呼び出すメソッド */
        public void onPermissionGranted();
        /** パーミッションを許可せずキャンセル時に呼び出すメソッド */
        public void cancel();
    }

    /** パーミッション許可／不許可のコールバック */
    public static CheckPermissionListener pendingListener;

    /**
     * 指定したパーミッションの付与状態を確認します。
     * @param context コンテキスト
     * @param permission 確認したいパーミッション
     * @return true＝パーミッション付与済、false＝パーミッション未付与
     */
    public static boolean hasPermission(Context context, String permission) {
        int result = ContextCompat.checkSelfPermission(context, permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * 指定したパーミッションの付与を確認し、パーミッションを付与済みの場合は即時にパーミッション許可状態通知（CheckPermissionListener#onPermissionGranted メソッドの呼び出し）を行います。
     * パーミッションを未付与の場合はパーミッションを要求する画面（PermissionActivity）を呼び出します。
     * @param context コンテキスト
     * @param permission_id 指定したいパーミッションのID
     * @param listener パーミッションの許可状態通知を受け取るリスナ
     */
    public static void requestPermission(Context context, int permission_id, CheckPermissionListener listener) {
        String permission = PermissionConfig.permissionInfos.get(permission_id).permission;

        // When the permission is already granted, the listener is called synchronously on the
        // caller's thread and pendingListener is left untouched.
        if (hasPermission(context, permission)) {
            listener.onPermissionGranted();
            return;
        }
        // 既に登録済みのコールバックリスナが上書きされないようにする
        if (pendingListener == null) {
            pendingListener = listener;
        }
        // A call made while another listener is pending still opens a new PermissionActivity, but
        // it keeps the earlier listener, so the new one is not stored.
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra("KEY_PERMISSION_INFO_ID", permission_id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);

    }
}

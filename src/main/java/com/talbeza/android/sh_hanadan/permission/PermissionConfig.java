/*
 * Maps integer IDs, sent to PermissionActivity as KEY_PERMISSION_INFO_ID, to the permission to
 * request and the string resources its denial dialogs show. The static initializer fills the table
 * once. An ID with no entry makes the activity finish at once, and MESSAGE_RESOURCE_ID_NONE in a
 * message field makes that denial case cancel without a dialog.
 */
package com.talbeza.android.sh_hanadan.permission;

import android.Manifest;

import com.talbeza.android.sh_hanadan.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 権限追加時は追加番号と、permissionInfos への追加が必要
 * key: int, value: PermissionInfo
 */

public class PermissionConfig {
    // String resource ID 未設定なら使用
    static final int MESSAGE_RESOURCE_ID_NONE = -1;

    /**
     * Immutable settings for one permission; the activity only reads them.
     */
    public static class PermissionInfo {
        // 権限
        public final String permission;
        // 「今後表示しない」が選択された場合に、OS設定への遷移を促すかどうか
        // true: ダイアログ表示でOS設定への遷移を促す
        // false: ダイアログ表示でメッセージのみ表示
        public final boolean showSettingsButton;
        // 権限が拒否され、再リクエスト可能な場合に表示する説明
        public final int rationaleResId;
        // 権限が拒否され、再リクエストできない場合に表示するメッセージ
        public final int deniedMessageResId;

        public PermissionInfo(String permission, boolean showSettingsButton, int rationaleResId, int deniedMessageResId) {
            this.permission = permission;
            this.showSettingsButton = showSettingsButton;
            this.rationaleResId = rationaleResId;
            this.deniedMessageResId = deniedMessageResId;
        }
    }

    // KEY: Intent の KEY_PERMISSION_INFO_ID の値
    // value:<PermissionInfo>
    public static final Map<Integer,PermissionInfo> permissionInfos = new HashMap<>();

    static {
        // デバイスID/電話（電話状態）
        permissionInfos.put(1	,
                new PermissionInfo(Manifest.permission.READ_PHONE_STATE,true,
                        R.string.runtime_permission_rationale_of_device_id, R.string.runtime_permission_rationale_of_device_id));
        // アカウント（引き継ぎコード）
        permissionInfos.put(2	,
                new PermissionInfo(Manifest.permission.GET_ACCOUNTS,false,
                        R.string.runtime_permission_rationale_of_takeover_code, PermissionConfig.MESSAGE_RESOURCE_ID_NONE));
        // 外部ストレージへの書き込み
        permissionInfos.put(3	,
                new PermissionInfo(Manifest.permission.WRITE_EXTERNAL_STORAGE,false,
                        PermissionConfig.MESSAGE_RESOURCE_ID_NONE, R.string.runtime_permission_not_available_of_external_storage));
        // カメラ
        permissionInfos.put(4	,
                new PermissionInfo(Manifest.permission.CAMERA,false,
                        PermissionConfig.MESSAGE_RESOURCE_ID_NONE, R.string.runtime_permission_not_available_of_camera));
    };
}

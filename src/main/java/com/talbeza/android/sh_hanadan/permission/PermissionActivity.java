/*
 * Runs one runtime-permission request for an entry of PermissionConfig.permissionInfos, chosen by
 * the integer extra KEY_PERMISSION_INFO_ID, and reports the result to the static
 * PermissionUtils.pendingListener. onCreate sends the request with request code 1.
 * onRequestPermissionsResult then either tells the listener the permission was granted or, on
 * denial, picks one of four outcomes: a rationale dialog that can ask again, a dialog that opens
 * settings, a plain message, or an immediate cancel. The choice depends on the entry's fields and
 * on whether the system still allows a rationale. Each path clears the listener after calling it,
 * so it hears about an outcome at most once.
 */
package com.talbeza.android.sh_hanadan.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.external_app.ExternalAppUtils;
import com.talbeza.android.sh_hanadan.util.PermissionUtils;

public class PermissionActivity extends Activity {
    public static final int NO_ACTION_CODE = 0;

    /**
     * Set once in onCreate; the permission callback and every dialog listener read its permission
     * and message IDs, so it is non-null whenever a result arrives.
     */
    public PermissionConfig.PermissionInfo permissionInfo = null;
    /**
     * Holds the dialog now on screen; the null checks before showing one stop a repeated result
     * from stacking a second dialog, and dismissDialog resets it so a re-request can show a fresh
     * one.
     */
    public AlertDialog dialog = null;
    /**
     * Set just after the settings screen is opened, so the onResume that follows the user's return
     * finishes the activity.
     */
    public boolean returnedFromSettings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // NOTE: 「権限」に対してひも付けられたPermissionInfoのIDをIntentから受け取る。
        int permissionInfoId = intent.getIntExtra("KEY_PERMISSION_INFO_ID", -1);
        // A missing extra gives -1, and there is no entry under -1, so get returns null and the
        // activity finishes without calling the listener.
        permissionInfo = PermissionConfig.permissionInfos.get(permissionInfoId);
        if (permissionInfo == null) {
            finish();
        } else {
            // Request code 1 must match the check in onRequestPermissionsResult, which ignores
            // every other code.
            ActivityCompat.requestPermissions(this, new String[]{permissionInfo.permission}, 1);
        }
    }

    @Override
    public void onDestroy() {
        // Drops any listener still pending without calling it, for example after returning from
        // settings; the grant and cancel paths clear it themselves first.
        if (PermissionUtils.pendingListener != null) {
            PermissionUtils.pendingListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array means the request was interrupted; the activity then stays open
        // with no dialog.
        if (requestCode != 1 || grantResults.length == 0) {
            return;
        }

        if (isGranted(grantResults)) {
            if (PermissionUtils.pendingListener != null) {
                PermissionUtils.pendingListener.onPermissionGranted();
                PermissionUtils.pendingListener = null;
            }
            finish();
        } else {
            // True after a plain denial that may still be asked again; false once the user chose
            // not to be asked again, which leads to the denied-message branch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, permissionInfo.permission)) {
                // 権限を許可しなかった場合に表示するメッセージが指定されていなければ、権限を許可しなかった時点でコールバック経由でキャンセルとする
                if (permissionInfo.rationaleResId == PermissionConfig.MESSAGE_RESOURCE_ID_NONE) {
                    cancelAndFinish();
                } else if (dialog == null) {
                    dialog = MGDialogManager.showTwinBtnAlertDialogWithCancel(PermissionActivity.this,
                            getString(permissionInfo.rationaleResId),
                            // 権限を許可する
                            getString(R.string.MGV_DLG_LABEL_GIVE_PERMISSION),
                            // 権限は許可しない
                            getString(R.string.MGV_DLG_LABEL_NOT_GIVE_PERMISSION), true,
                            new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                @Override
                                public void onResult(boolean isGiven) {
                                    if (isGiven) {
                                        dismissDialog();
                                        // The dialog is dismissed before re-requesting so that the
                                        // next denial passes the dialog == null check and can show
                                        // it again.
                                        ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{permissionInfo.permission}, 1);
                                    } else {
                                        cancelAndFinish();
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    // Closing the dialog without choosing counts as refusing.
                                    onResult(false);
                                }
                            });
                }
            } else {
                // 権限「許可しない」「今後表示しない」が選択された場合で、権限を許可しない時に表示するメッセージが設定されていない場合は、権限を許可しなかった時点でコールバック経由でキャンセルとする。
                if (permissionInfo.deniedMessageResId == PermissionConfig.MESSAGE_RESOURCE_ID_NONE) {
                    cancelAndFinish();
                } else if (dialog == null) {
                    // Only the don't-ask-again case reaches here, so a new request would not show
                    // a system prompt; settings is the only way left to grant.
                    if (permissionInfo.showSettingsButton) {
                        // 今後は権限を確認しないので、OS設定への遷移を促す
                        dialog = MGDialogManager.showTwinBtnAlertDialogWithCancel(PermissionActivity.this,
                                getString(permissionInfo.deniedMessageResId),
                                getString(R.string.MGV_DLG_LABEL_GIVE_PERMISSION),
                                getString(R.string.MGV_DLG_LABEL_NOT_GIVE_PERMISSION), true,
                                new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                    @Override
                                    public void onResult(boolean isSettingsRequested) {
                                        if (isSettingsRequested) {
                                            dismissDialog();
                                            ExternalAppUtils.openAppSettings(PermissionActivity.this);
                                            // The activity stays open while settings is in front;
                                            // the listener hears neither grant nor cancel on this
                                            // path and is cleared in onDestroy.
                                            returnedFromSettings = true;
                                        } else {
                                            cancelAndFinish();
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        onResult(false);
                                    }
                                });
                    } else {
                        // 権限を許可しない時のメッセージを表示
                        dialog = MGDialogManager.showSingleBtnAlertDialog(PermissionActivity.this,
                                getString(permissionInfo.deniedMessageResId),
                                getString(R.string.MGV_DLG_LABEL_OK),
                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public void onConfirm() {
                                        cancelAndFinish();
                                    }
                                });
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first onResume after onCreate also runs with the flag false, so the activity is not
        // finished before the permission prompt answers.
        if (!returnedFromSettings) {
            return;
        }
        finish();
    }

    /**
     * Only an array where every element is PERMISSION_GRANTED returns true: {GRANTED, DENIED}
     * returns false at the second element, and {} returns false.
     */
    private boolean isGranted(@NonNull int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public final void dismissDialog() {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        dialog = null;
    }

    /**
     * Shared by every refusal path: it closes the dialog, calls cancel once on the listener,
     * clears it, then finishes.
     */
    public final void cancelAndFinish() {
        // dialog close、リスナーへのキャンセル通知、finish を共通処理として記載
        dismissDialog();
        if (PermissionUtils.pendingListener != null) {
            PermissionUtils.pendingListener.cancel();
            PermissionUtils.pendingListener = null;
        }
        finish();
    }
}

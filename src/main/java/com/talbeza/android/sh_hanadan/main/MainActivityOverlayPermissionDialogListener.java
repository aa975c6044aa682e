/*
 * Handles the overlay-permission dialog: confirming opens the system overlay-permission settings
 * for this app's package, while declining or cancelling turns debug mode off.
 */
package com.talbeza.android.sh_hanadan.main;

import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.util.DebugUtils;

public class MainActivityOverlayPermissionDialogListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public final MainActivity activity;

    public MainActivityOverlayPermissionDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            // OverlayPermission 設定画面へ
            activity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse(("package:" + activity.getPackageName()))), 1);
        } else {
            // The flag is static, so debug output is switched off for the whole app, not just this
            // activity.
            DebugUtils.debugEnabled = false;
        }
    }

    @Override
    public void onCancel() {
        // Cancel takes the same path as declining.
        onResult(false);
    }
}

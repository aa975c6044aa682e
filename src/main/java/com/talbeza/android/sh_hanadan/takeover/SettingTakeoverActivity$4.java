package com.talbeza.android.sh_hanadan.takeover;

import android.app.Activity;
import android.app.ProgressDialog;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.TakeoverManager;
import com.talbeza.android.sh_hanadan.takeover.model.TakeoverPostStoreServerResult;

import java.util.Objects;

/**
 * Receives the result of posting a takeover code to the server and picks the message to show.
 */
public class SettingTakeoverActivity$4 implements TakeoverManager.PostTakeoverCodeListener {
    public SettingTakeoverActivity activity;

    @Override
    public void onPostTakeoverCode(TakeoverManager.PostTakeoverCodeResult result,
            TakeoverPostStoreServerResult storeResult)
    {
        // The answer can arrive after the activity started closing, and its dialog and views are
        // then left alone.
        if(activity.isFinishing()) {
            return;
        }
        // The progress dialog is dismissed and cleared before branching, so every result ends the
        // wait shown to the user.
        ProgressDialog dialog = activity.progressDialog;
        if(dialog != null) {
            dialog.dismiss();
            activity.progressDialog = null;
        }
        // FAIL_TO_SAVE_DRIVE takes the success path, not the error path.
        if(result == TakeoverManager.PostTakeoverCodeResult.SUCCESS || result == TakeoverManager.PostTakeoverCodeResult.FAIL_TO_SAVE_DRIVE) {
            Objects.requireNonNull(activity);
            throw null;
        }
        Activity context = activity;
        Objects.requireNonNull(context);
        // 結果の種別に応じたエラーメッセージを選ぶ
        int ordinal = result.ordinal();
        if(ordinal != 1) {
            if(ordinal != 3) {
                if(ordinal != 4) {
                    if(ordinal != 5) {
                        if(ordinal == 6) {
                            // For ordinals 5 and 6 the fixed string is used only when the server
                            // sent no message of its own.
                            if(storeResult == null || storeResult.message == null) {
                                context.getString(R.string.setting_takeover_dialog_start_restore_over_takeover_monthly_limit);
                            }
                        } else {
                            context.getString(R.string.setting_takeover_dialog_start_restore_error);
                        }
                    } else if(storeResult == null || storeResult.message == null) {
                        context.getString(R.string.setting_takeover_dialog_start_restore_takeover_source_sign_in);
                    }
                } else {
                    context.getString(R.string.setting_takeover_dialog_start_restore_access_blocked_temporarily);
                }
            } else {
                context.getString(R.string.setting_takeover_dialog_start_restore_not_exist_takeover_code);
            }
        } else {
            context.getString(R.string.setting_takeover_error_network_offline);
        }
        throw null;
    }
}

package com.talbeza.android.sh_hanadan.takeover;

import android.app.Activity;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.TakeoverManager;
import com.talbeza.android.sh_hanadan.takeover.model.TakeoverInfoData;

import java.util.Objects;

/**
 * Receives the result of fetching this device's own takeover code.
 */
public class SettingTakeoverActivity$8 implements TakeoverManager.GetTakeoverCodeListener {
    public SettingTakeoverActivity activity;

    @Override
    public void onGetTakeoverCode(TakeoverManager.GetTakeoverCodeResult result,
            TakeoverInfoData infoData)
    {
        // Cleared before the finishing check, so the busy flag is reset for every result, even
        // after the activity has begun closing.
        activity.takeoverBusy = false;
        if(activity.isFinishing()) {
            return;
        }
        if(activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
        // Ordinal 0 is success, and infoData must then be non-null.
        if(result.ordinal() == 0) {
            Objects.requireNonNull(activity);
            Objects.requireNonNull(infoData);
            throw null;
        }
        Activity context = activity;
        Objects.requireNonNull(context);
        // 結果の種別に応じたエラーメッセージを選ぶ
        int ordinal = result.ordinal();
        if(ordinal != 3) {
            if(ordinal != 5) {
                if(ordinal != 6) {
                    context.getString(R.string.setting_takeover_error_fail_to_get_my_takeover_code);
                } else {
                    context.getString(R.string.setting_takeover_error_no_google_account);
                }
            } else {
                context.getString(R.string.setting_takeover_error_not_has_permission);
            }
        } else {
            context.getString(R.string.setting_takeover_error_network_offline);
        }
        throw null;
    }
}

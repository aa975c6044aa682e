package com.talbeza.android.sh_hanadan.takeover;

import android.app.Activity;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.TakeoverManager;
import com.talbeza.android.sh_hanadan.takeover.model.TakeoverInfoData;

import java.util.List;
import java.util.Objects;

/**
 * Receives the result of loading takeover info for the settings screen.
 */
public class SettingTakeoverActivity$7 implements TakeoverManager.GetTakeoverListListener {
    public SettingTakeoverActivity activity;

    @Override
    public void onGetTakeoverList(TakeoverManager.LoadTakeoverInfoResult result,
            List<TakeoverInfoData> infoList)
    {
        // Done before the finishing check, so the flag is reset even when the activity is closing.
        // Only FAIL_TO_LOAD_DRIVE leaves it set.
        if(result != TakeoverManager.LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE) {
            activity.takeoverBusy = false;
        }
        if(activity.isFinishing()) {
            return;
        }
        int ordinal = result.ordinal();
        // Ordinal 0 is the success path further down. Ordinal 1 is handled before the progress
        // dialog is dismissed.
        if(ordinal != 0) {
            if(ordinal == 1) {
                SettingTakeoverActivity settingActivity = activity;
                int code = SettingTakeoverActivity.defaultCode;
                Objects.requireNonNull(settingActivity);
                throw null;
            }
            if(activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
            Activity context = activity;
            Objects.requireNonNull(context);
            // 結果の種別に応じたエラーメッセージを選ぶ
            int errorOrdinal = result.ordinal();
            if(errorOrdinal != 3) {
                if(errorOrdinal != 4) {
                    if(errorOrdinal != 5) {
                        context.getString(R.string.setting_takeover_error_fail_to_get_my_takeover_code);
                    } else {
                        context.getString(R.string.setting_takeover_error_network_offline);
                    }
                } else {
                    context.getString(R.string.setting_takeover_error_no_google_account);
                }
            } else {
                context.getString(R.string.setting_takeover_error_not_has_permission);
            }
            throw null;
        }
        if(activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
        TakeoverInfoData infodata = null;
        // Only the first entry is used. A null or empty list leaves infodata null, which the
        // requireNonNull below rejects with a NullPointerException.
        if(infoList != null && !infoList.isEmpty()) {
            infodata = (TakeoverInfoData)infoList.get(0);
        }
        Objects.requireNonNull(activity);
        Objects.requireNonNull(infodata);
        throw null;
    }
}

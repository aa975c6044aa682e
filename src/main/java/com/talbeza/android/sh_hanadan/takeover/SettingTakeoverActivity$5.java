package com.talbeza.android.sh_hanadan.takeover;

import com.talbeza.android.sh_hanadan.util.PermissionUtils;

import java.util.Objects;

/**
 * Permission check callback for the settings screen.
 */
public class SettingTakeoverActivity$5 implements PermissionUtils.CheckPermissionListener {
    public SettingTakeoverActivity activity;

    @Override
    public void onPermissionGranted()
    {
        SettingTakeoverActivity settingActivity = activity;
        int code = SettingTakeoverActivity.defaultCode;
        Objects.requireNonNull(settingActivity);
        throw null;
    }

    @Override
    public void cancel()
    {
        SettingTakeoverActivity settingActivity = activity;
        // Marks the activity busy only if it was idle, so a repeated cancel while busy does
        // nothing.
        if(!settingActivity.takeoverBusy) {
            settingActivity.takeoverBusy = true;
            throw null;
        }
    }
}

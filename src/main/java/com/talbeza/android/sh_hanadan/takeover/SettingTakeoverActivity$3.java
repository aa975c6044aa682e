package com.talbeza.android.sh_hanadan.takeover;

import android.view.View;

import java.util.Objects;

/**
 * Click listener. Its dialog answer is handled in SettingTakeoverActivity$3$1.
 */
public class SettingTakeoverActivity$3 implements View.OnClickListener {
    @Override
    public void onClick(View view)
    {
        int code = SettingTakeoverActivity.defaultCode;
        Objects.requireNonNull(null);
        throw null;
    }
}

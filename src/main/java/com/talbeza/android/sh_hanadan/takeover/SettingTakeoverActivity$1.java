package com.talbeza.android.sh_hanadan.takeover;

import android.view.View;

import java.util.Objects;

/**
 * Click listener. defaultCode is always 0.
 */
public class SettingTakeoverActivity$1 implements View.OnClickListener {
    @Override
    public void onClick(View view)
    {
        int code = SettingTakeoverActivity.defaultCode;
        Objects.requireNonNull(null);
        throw null;
    }
}

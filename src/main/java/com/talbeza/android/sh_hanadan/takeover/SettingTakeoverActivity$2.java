package com.talbeza.android.sh_hanadan.takeover;

import android.content.Intent;
import android.view.View;

/**
 * Click listener that builds an Intent for TakeoverListActivity.
 */
public class SettingTakeoverActivity$2 implements View.OnClickListener {
    @Override
    public void onClick(View view)
    {
        new Intent(null, TakeoverListActivity.class);
        throw null;
    }
}

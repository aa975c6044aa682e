/*
 * Click handler that opens the my-page screen from the main activity with custom animations.
 */
package com.talbeza.android.sh_hanadan.main;

import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.mypage.MyPageActivity;

public class MainActivityMyPageClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivityMyPageClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity.getApplicationContext(), MyPageActivity.class);
        activity.startActivity(intent);
        // Must follow startActivity directly to replace that launch's transition: the my-page
        // screen animates in while the main screen stays in place.
        activity.overridePendingTransition(R.anim.mypage_open_animation, R.anim.mypage_stay_animation);
    }
}

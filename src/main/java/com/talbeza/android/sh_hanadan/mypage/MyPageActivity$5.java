package com.talbeza.android.sh_hanadan.mypage;

import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_hanadan.coin.CoinPurchaseActivity;

public class MyPageActivity$5 implements View.OnClickListener {
    public final MyPageActivity activity;

    public MyPageActivity$5(MyPageActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Opens coin purchase on top of this screen. onResume reloads the coin info when the user
        // returns.
        Intent intent = new Intent(activity, CoinPurchaseActivity.class);
        activity.startActivity(intent);
    }
}

package com.talbeza.android.sh_hanadan.mypage;

import android.view.View;

public class MyPageActivity$4 implements View.OnClickListener {
    public final MyPageActivity activity;

    public MyPageActivity$4(MyPageActivity activity){
        this.activity = activity;
    }

    /**
     * finish() is overridden to play the close animation, so this click uses it.
     */
    @Override
    public void onClick(View v) {
        // ボタンがクリックされたらこの画面を終了する
        activity.finish();
    }
}

package com.talbeza.android.sh_hanadan.mypage;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.RewardInfo;

public class MyPageActivity$6 implements View.OnClickListener {
    public final MyPageActivity activity;
    public final CoinManager coinManager;

    public MyPageActivity$6(MyPageActivity activity, CoinManager coinManager){
        this.activity=activity;
        this.coinManager=coinManager;
    }

    @Override
    public void onClick(View view) {
        // Reward info is fetched on every click, and nothing is cached here.
        coinManager.requestRewardInfo(new CoinManager.GetRewardInfoListener() {
            @Override
            public void onRewardInfo(CoinManager.CoinManagerResponse response, RewardInfo rewardInfo) {
                // On failure or a null rewardInfo, only a log entry is written and the user sees
                // nothing.
                if (response.result == CoinManager.CoinManagerResult.RESULT_OK && rewardInfo != null) {
                    final String wallUrl = rewardInfo.getAd().getCaReward().getSuperwallUrl();
                    if (wallUrl == null || wallUrl.isEmpty()) {
                        Log.e("PUBLIS", "MyPageActivity::getRewardInfoFromServerIfNecessary() wallUrl is null.");
                    } else {
                        //サーバーから取得したパラメータを付加してURLを作成する
                        final String targetUrl = Uri.parse(wallUrl).buildUpon()
                                .appendQueryParameter("user_id", rewardInfo.getAd().getCaReward().getUserId())
                                .appendQueryParameter("crypt", rewardInfo.getAd().getCaReward().getHashedUserId())
                                .appendQueryParameter("dpid", rewardInfo.message).build().toString();
                        // The launched URL is the wall URL plus the user_id, crypt and dpid query
                        // parameters, and Uri.Builder encodes each value.
                        coinManager.startRewardActivity(targetUrl,activity,"cawise");
                    }
                } else {
                    Log.e("PUBLIS", "MyPageActivity::initView. onGetRewardInfo() response.getCoinManagerResult() != RESULT_OK");
                }
            }
        });
    }
}

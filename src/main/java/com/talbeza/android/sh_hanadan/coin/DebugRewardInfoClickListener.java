/*
 * On click, requests reward information from the coin manager and shows it in a toast. Success
 * requires an OK result and a non-null RewardInfo; any other outcome shows a fixed failure
 * message.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.RewardInfo;

/**
 *  リワード情報を取得してToastで表示するリスナー
 */
public class DebugRewardInfoClickListener implements View.OnClickListener {

    private final CoinManager manager;
    private final Context context;

    public DebugRewardInfoClickListener(final CoinManager manager, final Context context) {
        this.manager = manager;
        this.context  = context;
    }

    @Override
    public void onClick(View view) {
        manager.requestRewardInfo(new CoinManager.GetRewardInfoListener() {
            @Override
            public void onRewardInfo(final CoinManager.CoinManagerResponse response, final RewardInfo rewardInfo) {
                if (response.result == CoinManager.CoinManagerResult.RESULT_OK && rewardInfo != null) {
                    // Shows four lines: the reward URL, the user id and the hashed user id from
                    // the ad's reward section, followed by the info's message labelled dpid.
                    Toast.makeText(context, "URL = " + rewardInfo.getAd().getCaReward().getSuperwallUrl() + "\nuser_id = " + rewardInfo.getAd().getCaReward().getUserId() + "\ncrypt = " + rewardInfo.getAd().getCaReward().getHashedUserId() + "\ndpid = " + rewardInfo.message, Toast.LENGTH_SHORT).show();
                }
                else {
                    // Covers both a non-OK result and an OK result that arrived without reward
                    // info.
                    Toast.makeText(context, "response.getCoinManagerResult() != RESULT_OK", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

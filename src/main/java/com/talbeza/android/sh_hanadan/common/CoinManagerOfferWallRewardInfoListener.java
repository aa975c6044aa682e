/*
 * Turns reward configuration from the server into an offer-wall URL and opens it through
 * CoinManager.startRewardActivity. A finishing activity ends the callback. A failed response or a
 * missing RewardInfo shows a long HTTP-failure toast. The rewardType "appdriver" builds the URL
 * from the AppDriver site id plus identifier, media id and digest parameters. Any other type, null
 * included, uses the CaReward superwall URL plus user id, hashed user id and the RewardInfo
 * message.
 */
package com.talbeza.android.sh_hanadan.common;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;

public class CoinManagerOfferWallRewardInfoListener implements CoinManager.GetRewardInfoListener {
    public final Activity  activity;
    public final String    rewardType;
    public final CoinManager coinManager;
    
    public CoinManagerOfferWallRewardInfoListener(final CoinManager coinManager, final Activity activity, final String rewardType) {
        this.coinManager = coinManager;
        this.activity = activity;
        this.rewardType = rewardType;
    }
    
    @Override
    public void onRewardInfo(final CoinManager.CoinManagerResponse coinManagerResponse, final RewardInfo rewardInfo) {
        if (this.activity.isFinishing()) {
            return;
        }
        // Both a non-OK result and a null rewardInfo get the same toast, and nothing further runs.
        if (coinManagerResponse.result != CoinManager.CoinManagerResult.RESULT_OK || rewardInfo == null) {
            Toast.makeText(this.activity, R.string.MGV_DLG_MSG_HTTPFAILED, Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri;
        // The comparison is case-sensitive, and a null rewardType falls through to the CaReward
        // branch.
        if (this.rewardType != null && this.rewardType.equals("appdriver")) {
            final RewardInfo.Ad.AppDriver appDriver = rewardInfo.getAd().getAppDriver();
            uri = Uri.parse(new StringBuilder().append("https://dummy_address/").append(appDriver.getSiteId()).toString());
            // appendQueryParameter encodes each value, so ids containing reserved characters reach
            // the URL intact.
            uri = uri.buildUpon().appendQueryParameter("identifier", appDriver.getIdentifier()).appendQueryParameter("media_id", appDriver.getMediaId()).appendQueryParameter("digest", appDriver.getDigest()).build();
        }
        else {
            final RewardInfo.Ad.CaReward caReward = rewardInfo.getAd().getCaReward();
            final String superwallUrl = caReward.getSuperwallUrl();
            // An absent or empty wall URL is only logged; no toast is shown and no activity
            // starts.
            if (superwallUrl == null || superwallUrl.isEmpty()) {
                Log.e("PUBLIS", "CoinManager::onGetRewardInfo() wallUrl is null.");
                return;
            }
            uri = Uri.parse(superwallUrl);
            uri = uri.buildUpon().appendQueryParameter("user_id", caReward.getUserId()).appendQueryParameter("crypt", caReward.getHashedUserId()).appendQueryParameter("dpid", rewardInfo.message).build();
        }
        // The built URL and the unchanged rewardType are handed to the manager to start the reward
        // screen.
        this.coinManager.startRewardActivity(uri.toString(), this.activity, this.rewardType);
    }
}

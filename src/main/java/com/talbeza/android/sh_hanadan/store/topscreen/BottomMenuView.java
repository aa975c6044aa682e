/*
 * Handles taps on the top screen's bottom menu by comparing the tapped view with four button
 * fields. The matching button opens the series picker, the coin purchase screen, a reward wall or
 * help. Outside code must assign the buttons and coinManager, and register this view as their
 * click listener, before taps arrive. Every branch acts only when the stored context is an
 * Activity. The reward branch fetches reward info asynchronously and builds the wall URL in the
 * callback.
 */
package com.talbeza.android.sh_hanadan.store.topscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talbeza.android.sh_hanadan.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.RewardInfo;
import com.talbeza.android.sh_hanadan.episode.DailyEpisodeSelectActivity;
import com.talbeza.android.sh_hanadan.mypage.HelpAndInquiryActivity;
import com.talbeza.android.sh_hanadan.store.screen.StoreTopView;

/**
 * トップ画面のボトムメニューを表すクラスです。
 */
public class BottomMenuView extends LinearLayout implements View.OnClickListener {

    public StoreTopView storeTopView = null;

    /**
     * Stored separately because the super constructors receive the application context;
     * startActivity is called on this one, which must be an Activity.
     */
    public Context context = null;
    public final LayoutInflater inflater;

    public LinearLayout seriesChangeButton;
    public LinearLayout coinPurchaseButton;
    public LinearLayout rewardButton;
    public LinearLayout helpButton;

    public CoinManager coinManager;

    public BottomMenuView(final Context context) {
        super(context.getApplicationContext());
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public BottomMenuView(final Context context, final AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onClick(final View view) {
        // Views are compared by identity, so a tap on any other view falls through every branch
        // and does nothing.
        if (view == seriesChangeButton) {
            if (context instanceof Activity) {
                Intent intent = new Intent(context, DailyEpisodeSelectActivity.class);
                // The extra tells DailyEpisodeSelectActivity to open its series-change fragment,
                // as the grid's change-series listener also does.
                intent.putExtra("KEY_ADD_FRAGMENT", DailyEpisodeSelectActivity.FragmentKind.SERIES_CHANGE);
                ((Activity) context).startActivity(intent);
            }
        } else if (view == coinPurchaseButton) {
            // コインチャージ
            if (context instanceof Activity) {
                Intent intent = new Intent(context, CoinPurchaseActivity.class);
                ((Activity) context).startActivity(intent);
            }
        } else if (view == rewardButton) {
            // リワード広告ボタン
            if (context instanceof Activity) {
                // CAWISリワードを開くURLの取得とパラメータ設定
                coinManager.requestRewardInfo(new CoinManager.GetRewardInfoListener() {
                    @Override public void onRewardInfo(final CoinManager.CoinManagerResponse response, final RewardInfo rewardInfo) {
                        // A failed response or missing info is logged and the tap ends with no
                        // screen opened.
                        if ((response.result != CoinManager.CoinManagerResult.RESULT_OK) || (rewardInfo == null)) {
                            Log.e("PUBLIS", "BottomMenuView::initView. onGetRewardInfo() response.getCoinManagerResult() != RESULT_OK");
                            return;
                        }

                        // CAWISのリワードを開く
                        String wallUrl = rewardInfo.getAd().getCaReward().getSuperwallUrl(); // wall_urlの取得
                        // Without a wall URL nothing opens; the check runs before any query
                        // parameters are appended.
                        if (wallUrl == null || wallUrl.isEmpty()) {
                            Log.e("PUBLIS", "BottomMenuView::getRewardInfoFromServerIfNecessary() wallUrl is null.");
                            return;
                        }

                        // Appends the user id, the hashed user id and the response message as
                        // query parameters; Uri.Builder encodes each value.
                        wallUrl = Uri.parse(wallUrl).buildUpon().appendQueryParameter("user_id", rewardInfo.getAd().getCaReward().getUserId())
                                .appendQueryParameter("crypt", rewardInfo.getAd().getCaReward().getHashedUserId())
                                .appendQueryParameter("dpid", rewardInfo.message).build().toString();

                        // The finished URL is handed to coinManager along with the Activity
                        // context and the fixed tag "cawise".
                        coinManager.startRewardActivity(wallUrl, context, "cawise");
                    }
                });
            }
        } else if (view == helpButton) {
            // ヘルプ
            if (context instanceof Activity) {
                Intent intent = new Intent(context, HelpAndInquiryActivity.class);
                ((Activity) context).startActivity(intent);
            }
        }
    }
}

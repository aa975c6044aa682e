package com.talbeza.android.sh_hanadan.mypage;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;

/**
 * サーバーから取得したコイン情報をマイページに表示するリスナーです。
 */
public class MyPageActivity$3 implements CoinManager.GetCoinInfoListener {
    public final MyPageActivity activity;

    public MyPageActivity$3(MyPageActivity activity){
        this.activity=activity;
    }

    /**
     * Receives the result of the getCoinInfo call made in onResume. A null response or null info
     * hides the spinner and skips the grid redraw.
     */
    @Override
    public void onCoinInfo(CoinManager.CoinManagerResponse getCoinInfoResponse, CoinInfo coinInfo) {
        if (getCoinInfoResponse == null || coinInfo == null) {
            Log.e("PUBLIS", "MyPageActivity::loadCoinInfo onGetCoinInfo null");
            activity.coinLoadingProgress.setVisibility(View.GONE);
            return;
        }
        // Success needs both RESULT_OK and code 0. Otherwise the cached values shown in onResume
        // stay and only the spinner is hidden.
        if (getCoinInfoResponse.result == CoinManager.CoinManagerResult.RESULT_OK && getCoinInfoResponse.code == 0){
            if (!coinInfo.refundable) {
                TextView totalTextView = (TextView) activity.findViewById(R.id.mypage_total_coin_value);
                TextView paidTextView = (TextView) activity.findViewById(R.id.mypage_charged_coin_value);
                TextView freeTextView = (TextView) activity.findViewById(R.id.mypage_bonus_coin_value);
                totalTextView.setText(coinInfo.getGrandTotalText());
                paidTextView.setText(coinInfo.getPayTotalText());
                freeTextView.setText(coinInfo.getFreeTotalText());
                int payTotalTextLength = coinInfo.getPayTotalText().length();
                activity.setCoinTextSize(paidTextView, payTotalTextLength);
                int freeTotalTextLength = coinInfo.getFreeTotalText().length();
                activity.setCoinTextSize(freeTextView, freeTotalTextLength);
                activity.coinLoadingProgress.setVisibility(View.GONE);
            } else {
                // A refundable result switches to the refund layout and marks the grid as not
                // signed in. The spinner is not hidden on this path.
                activity.showRefundInfo(coinInfo);
                activity.gridAdapter.signedIn = false;
            }
        } else {
            activity.coinLoadingProgress.setVisibility(View.GONE);
        }
        activity.gridAdapter.notifyDataSetChanged();
    }
}

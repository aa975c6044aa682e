/*
 * Shows a coin balance in three text fields, total, charged and free, inflated from coin_info_view
 * into this frame. Every constructor inflates the layout, so the fields exist before setCoinInfo
 * can be called. The nested listener applies a balance fetched through CoinManager only when the
 * reply is a clean success.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;

public class CoinInfoView extends FrameLayout {

	public TextView totalCoinView;
	public TextView chargedCoinView;
	public TextView freeCoinView;

	public CoinInfoView(Context context) {
		super(context);
		initView(context);
	}

	public CoinInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CoinInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and then added, so the root's layout width and height are
		// dropped and FrameLayout's default parameters apply.
		View view = inflater.inflate(R.layout.coin_info_view, null);
		this.totalCoinView = view.findViewById(R.id.total_coin_value);
		this.chargedCoinView = view.findViewById(R.id.charged_coin_value);
		this.freeCoinView = view.findViewById(R.id.free_coin_value);
		this.addView(view);
	}

	public void setCoinInfo(CoinInfo coinInfo){
		// A null balance puts default_coin_value into all three fields rather than leaving the old
		// numbers.
		if (coinInfo == null) {
			String defaultText = getContext().getString(R.string.default_coin_value);
			this.totalCoinView.setText(defaultText);
			this.chargedCoinView.setText(defaultText);
			this.freeCoinView.setText(defaultText);
		} else {
			this.totalCoinView.setText(coinInfo.getGrandTotalText());
			this.chargedCoinView.setText(coinInfo.getPayTotalText());
			this.freeCoinView.setText(coinInfo.getFreeTotalText());
		}

	}

	/**
	 * view must be set before the callback arrives. The balance is applied only when both
	 * arguments are non-null, the result is RESULT_OK and the code is 0; otherwise the view keeps
	 * its current text.
	 */
	public static class ViewCoinInfoListener implements CoinManager.GetCoinInfoListener {
		public CoinInfoView view;

		@Override
		public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
			if (response != null && coinInfo != null &&
					response.result == CoinManager.CoinManagerResult.RESULT_OK &&
					response.code == 0) {
				view.setCoinInfo(coinInfo);
			}
		}
	}

	public static class UpdateFromServerListener implements CoinManager.GetCoinInfoListener {
		@Override
		public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
			if (response != null && coinInfo != null) {
				if (response.result == CoinManager.CoinManagerResult.RESULT_OK) {
					throw null;
				}
				throw null;
			}
			// Reached only when the response or the balance is null.
			Log.e("PUBLIS", "CoinInfoView::updateCoinInfoFromServer onGetCoinInfo null");
		}
	}
}

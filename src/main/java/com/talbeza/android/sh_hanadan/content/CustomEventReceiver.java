/*
 * Forwards custom broadcasts to the activity that owns this receiver. registerActions() registers
 * an IntentFilter for every name in actions. onReceive() accepts only those actions and passes
 * each one to the activity's inquire() when the activity implements CustomEventInterface. With
 * actions empty, nothing is registered and every intent is ignored.
 */
package com.talbeza.android.sh_hanadan.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** 本アクティビティ固有のBroadcastレシーバ */
public class CustomEventReceiver extends BroadcastReceiver {
	/** このレシーバで受信するカスタムブロードキャストのアクション名(複数指定可) */
	public static final String[] actions = {};

	/** 本レシーバを用いるアクティビティのインスタンス */
	public final Activity activity;

	/**
	 * 本クラスのインスタンス化時に本クラスを使う側の機能を持つアクティビティのインスタンスを指定してください。
	 * @param callbackActivity コールバック先のアクティビティのインスタンス
	 */
	public CustomEventReceiver(Activity callbackActivity) {
		activity = callbackActivity;
	}

	/**
	 * 本カスタムイベントレシーバに受信するアクションを登録します。
	 */
	public void registerActions() {
		// An empty action list registers nothing, so registration is skipped instead of adding a
		// filter that matches no action.
		if(actions.length > 0) {
			IntentFilter intentFilter = new IntentFilter();
			for(String action : actions) {
				intentFilter.addAction(action);
			}
			activity.registerReceiver(this, intentFilter);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean isCheck = false;
		// Rechecks the action against the list, so intents that reach this receiver by other
		// routes are dropped.
		for(String target : actions) {
			if(target.equals(action)) {
				isCheck = true;
				break;
			}
		}

		if(!isCheck) {
			// 登録外のアクションは無視します。
			return;
		}

		// Activities that do not implement CustomEventInterface are never called back.
		if(activity instanceof CustomEventInterface) {
			InquiryResult result = ((CustomEventInterface)activity).inquire(action);
			switch(result) {
				case RESULT_OK:
					break;
				case RESULT_NG:
					break;
			}
		}
	}

	/** アクティビティからの応答に用いる判定値 */
	public enum InquiryResult {
		/** 問題ない場合の戻り値 */
		RESULT_OK,
		/** 異常と判断できる場合の戻り値 */
		RESULT_NG;
	}

	/** ブロードキャストレシーバからアクティビティのインスタンスにコールするインターフェイス */
	public interface CustomEventInterface {
		/**
		 * カスタムイベントの受信をコールバック
		 * @param action 受け取ったアクション
		 * @return 任意の結果
		 */
		InquiryResult inquire(String action);
	}
}

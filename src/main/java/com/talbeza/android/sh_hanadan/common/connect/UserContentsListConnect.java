/*
 * Sends the device ID, the saved account and PIN, and the app parameters to the user-contents
 * endpoint, then reports the reply through a single onUserDataReceived call. Before sending, it
 * compares the device ID with the one stored in preferences and calls
 * MGConnectionManager.onDeviceChanged when they differ. A result of -5 starts requestAuth with an
 * AuthRetryListener. Its onResult starts a low-priority thread running AuthResultRunnable, which
 * calls requestUserContentsList again on success. retryCount, shared by these threads, limits that
 * loop.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.SLIM;
import com.talbeza.android.sh_hanadan.util.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 * ユーザーコンテンツリスト取得APIを実行するクラスです。
 */
public class UserContentsListConnect {

	public final MGAccountManager accountManager;
	public final MGDatabaseManager databaseManager;
	/** デバイスID */
	public final String deviceId;

	/** ユーザーコンテンツ一覧取得APIのアドレス */
	public static final String userContentsPath =
			SLIM.storeUrl("api4app/v1/users/my/user_contents/list");
	/**
	 * ユーザーコンテンツ一覧のリトライ回数
	 * 複数のスレッドから同時にアクセスされる場合がある
	 */
	public volatile int retryCount = 0;

	/**
	 * インスタンスを構築します。
	 */
	public UserContentsListConnect(MGAccountManager accountManager,
			MGDatabaseManager databaseManager, String deviceId) {
		this.accountManager = accountManager;
		this.databaseManager = databaseManager;
		this.deviceId = deviceId;
	}

	/**
	 * ユーザーコンテンツ一覧取得のAPIを実行します。<br>
	 * @param listener 取得結果を返す通信コールバック
	 */
	public void requestUserContentsList(final MGTaskManager.GetUserDependedDataConnectionListener listener) {
		String passedDeviceId = deviceId;
		String saveAccount = accountManager.getSavedAccount();
		String savePassword = accountManager.getSavedPassword();

		//デバイス未登録かどうか確認
		MGConnectionManager.MGResponse resp = null;
		// An empty device ID sends no request; result code "100" is used in its place, and
		// getResultCode decides which branch below handles it.
		if (passedDeviceId.length() == 0) {
			resp = new MGConnectionManager.MGResponse();
			resp.resultCode = "100";

		} else {
			//値のセット
			StringBuilder jsonArg = new StringBuilder();
			// This produces a form string such as
			// DID=x&EMAIL=..&PIN=..&AID=..&AVER=..&exclude_undeliverable_content=true, with EMAIL
			// or PIN left out when nothing is saved. An encoding failure sets "L08", and no
			// request is sent.
			try {
				// デバイスIDを設定
				jsonArg.append("DID=").append(passedDeviceId);
				if (saveAccount != null) {
					jsonArg.append("&EMAIL=").append(StringUtils.urlEncode(saveAccount));
				}
				if (savePassword != null) {
					jsonArg.append("&PIN=").append(StringUtils.urlEncode(savePassword));
				}
				jsonArg.append("&AID=").append("YOUR_APP_ID")
						.append("&AVER=").append("1.2.23")
						.append("&exclude_undeliverable_content=true");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				resp = new MGConnectionManager.MGResponse();
				resp.resultCode = "L08";
			}

			// パラメータの作成に成功した場合のみ通信する
			if (resp == null) {
				// 前回のデバイスIDと比較
				String lastDevice =
						databaseManager.getPreferences().getString("KEY_LAST_DEVICE_ID", null);
				// The first run only stores the device ID; later runs compare the stored ID
				// against it.
				if (lastDevice == null) {
					databaseManager.savePreferenceString(
							"KEY_LAST_DEVICE_ID", passedDeviceId);
				} else {
					if (!lastDevice.equals(passedDeviceId)) {
						// 違うデバイスでの起動
						MGConnectionManager.onDeviceChanged();
						//最終ログイン情報保存
						databaseManager.savePreferenceString(
								"KEY_LAST_DEVICE_ID", passedDeviceId);
					}
				}

				resp = MGConnectionManager.request(
							userContentsPath, jsonArg.toString(), true,
							false, 0,
							5000L);

				// A null response is turned into result code "L08", so the code below always has a
				// response to read.
				if (resp == null) {
					// 想定以外のエラー処理
					resp = new MGConnectionManager.MGResponse();
					resp.resultCode = "L08";
				}
			}
		}

		// GET_USER_CONTENTS_CONNECTは通信時故障時、L08にする

		int gotCode = MGConnectionManager.getResultCode(resp.resultCode);
		//認証失敗時のリトライ
		if (gotCode == -5) {
			boolean limitReached;
			// The check and the increment share one lock so that concurrent threads cannot both
			// slip past the limit. The counts 0 to 3 each allow a re-authentication, so the fifth
			// -5 in a row, with the count at 4, gets -5 and "L06" without another attempt.
			synchronized (this) {
				limitReached = retryCount > 3;
				if (!limitReached) {
					retryCount++;
				}
			}
			if (limitReached) {
				listener.onUserDataReceived(-5,
						/* result */ null, "L06");
			} else {
				// 認証
				accountManager.requestAuth(null, null, new AuthRetryListener(this, listener));
			}
		} else if (gotCode != 0 && gotCode != 3) {
			// Any nonzero code other than 3 is reported as -1 with "L08", and the retry counter
			// starts over.
			retryCount = 0;
			listener.onUserDataReceived(-1, /* result */ null,
					"L08");
		} else {
			retryCount = 0;
			// Codes 0 and 3 pass through with the response body and the raw result code.
			listener.onUserDataReceived(gotCode, resp.body, resp.resultCode);
		}
	}

	/**
	 * ユーザーコンテンツ一覧取得時の認証結果を受け取るリスナーです。
	 */
	public static class AuthRetryListener implements MGAccountManager.AccountManagerAuthListener {
		public final UserContentsListConnect connect;
		public final MGTaskManager.GetUserDependedDataConnectionListener listener;

		public AuthRetryListener(UserContentsListConnect connect, MGTaskManager.GetUserDependedDataConnectionListener userDependedDataConnectionListener) {
			this.connect = connect;
			this.listener = userDependedDataConnectionListener;
		}

		@Override
		public boolean onError(int errorCode, String errorCodeStr) {
			return true;
		}

		@Override
		public void onResult(boolean success, int errorCode, String errorCodeStr) {
			// コールバックを別スレッドから呼ぶ
			Thread thread = new Thread(new AuthResultRunnable(this, success, errorCodeStr));
			// The retry or error report runs on its own thread, not on the thread that delivered
			// the auth result.
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	/**
	 * 認証結果を受けて、再送またはエラー通知を行う処理です。
	 */
	public static class AuthResultRunnable implements Runnable {
		public final AuthRetryListener authListener;
		public final String errorCodeStr;
		public final boolean success;

		public AuthResultRunnable(AuthRetryListener outer, boolean success, String errorCodeStr) {
			this.authListener = outer;
			this.success = success;
			this.errorCodeStr = errorCodeStr;
		}

		@Override
		public void run() {
			// A successful auth reruns the whole request, including the device-ID check;
			// retryCount is not reset here, so the limit holds across the repeated calls.
			if (this.success) {
				//前回のリクエストが失敗したため対象リクエストを再送
				this.authListener.connect.requestUserContentsList(this.authListener.listener);
			} else {
				// An auth error code of "010" is reported as -17, and every other error code as
				// -5, with the raw code passed along.
				int code = this.errorCodeStr.equals("010") ? -17 : -5;
				this.authListener.listener.onUserDataReceived(code, null, this.errorCodeStr);
			}
		}
	}
}

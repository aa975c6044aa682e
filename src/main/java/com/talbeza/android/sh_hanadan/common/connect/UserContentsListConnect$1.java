package com.talbeza.android.sh_hanadan.common.connect;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

/**
 * ユーザーコンテンツ一覧取得時の認証結果を受け取るリスナーです。
 */
public class UserContentsListConnect$1 implements MGAccountManager.AccountManagerAuthListener {
	public final UserContentsListConnect this$0;
	public final MGTaskManager.GetUserDependedDataConnectionListener val$listener;

	public UserContentsListConnect$1(UserContentsListConnect connect, MGTaskManager.GetUserDependedDataConnectionListener userDependedDataConnectionListener) {
		this.this$0 = connect;
		this.val$listener = userDependedDataConnectionListener;
	}

	@Override
	public boolean onError(int errorCode, String errorCodeStr) {
		return true;
	}

	@Override
	public void onResult(boolean success, int errorCode, String errorCodeStr) {
		// コールバックを別スレッドから呼ぶ
		Thread thread = new Thread(new UserContentsListConnect$1$1(this, success, errorCodeStr));
		thread.setPriority(1);
		thread.start();
	}
}

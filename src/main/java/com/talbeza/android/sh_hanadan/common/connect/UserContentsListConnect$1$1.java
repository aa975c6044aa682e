package com.talbeza.android.sh_hanadan.common.connect;

/**
 * 認証結果を受けて、再送またはエラー通知を行う処理です。
 */
public class UserContentsListConnect$1$1 implements Runnable {
	public final UserContentsListConnect$1 this$1;
	public final String val$errorCodeStr;
	public final boolean val$success;

	public UserContentsListConnect$1$1(UserContentsListConnect$1 outer, boolean success, String errorCodeStr) {
		this.this$1 = outer;
		this.val$success = success;
		this.val$errorCodeStr = errorCodeStr;
	}

	@Override
	public void run() {
		// After a successful auth the whole request runs again and may re-authenticate, up to the
		// limit held in retryCount.
		if (this.val$success) {
			//前回のリクエストが失敗したため対象リクエストを再送
			this.this$1.this$0.requestUserContentsList(this.this$1.val$listener);
		} else {
			// Error "010" maps to -17 and any other failure to -5. The raw error string is passed
			// along either way.
			int code = this.val$errorCodeStr.equals("010") ? -17 : -5;
			this.this$1.val$listener.onUserDataReceived(code, null, this.val$errorCodeStr);
		}
	}
}

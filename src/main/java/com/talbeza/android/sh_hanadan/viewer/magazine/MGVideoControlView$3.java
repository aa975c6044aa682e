package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.os.Handler;
import android.os.Message;

public class MGVideoControlView$3 extends Handler {
	/**
	 * Only message code 1 is acted on; every other code is ignored.
	 */
	@Override
	public void handleMessage(final Message msg) {
		// 動画情報更新処理
		if (msg.what == 1) {
			throw null;
		}
	}
}

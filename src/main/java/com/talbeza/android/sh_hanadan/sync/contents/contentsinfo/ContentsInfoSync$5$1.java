package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

public class ContentsInfoSync$5$1 implements Runnable {
    public final ContentsInfoSync$5 this$1;
    public final boolean val$complete;
    public final String val$message;

    public ContentsInfoSync$5$1(ContentsInfoSync$5 outer, boolean complete, String message) {
        this$1 = outer;
        val$complete = complete;
        val$message = message;
    }

    @Override
    public void run() {
        // The count rises before the check. With auth failing, attempts 1 and 2 push again and
        // attempt 3 gives up. A completed auth pushes again whatever the count.
        this$1.this$0.authRetryCount++;
        if (!val$complete && this$1.this$0.authRetryCount >= 3) {
            Log.e("PUBLIS", "ContentsInfoSync#connectPushContentsInfoData() auth error");
            // Message "010" gives returnCode -17 and anything else gives -5. A null message throws
            // here.
            int returnCode = val$message.equals("010") ? -17 : -5;
            MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
            response.resultCode = val$message;
            response.resultCode = MGConnectionManager.errorCodeToString(returnCode);
            this$1.this$0.authRetryCount = 0;
            this$1.val$listener.onPushResult(false, response);
            return;
        }
        ContentsInfoSync$5 outer = this$1;
        outer.this$0.pushContentsInfo(outer.val$data, outer.val$isFirstSync, outer.val$listener);
    }
}

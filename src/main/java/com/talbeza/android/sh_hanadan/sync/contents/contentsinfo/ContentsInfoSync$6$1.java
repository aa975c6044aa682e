package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.ParseException;

public class ContentsInfoSync$6$1 implements Runnable {
    public final ContentsInfoSync$6 this$1;
    public final boolean val$complete;
    public final String val$message;

    public ContentsInfoSync$6$1(ContentsInfoSync$6 outer, boolean complete, String message) {
        this$1 = outer;
        val$complete = complete;
        val$message = message;
    }

    @Override
    public void run() {
        // Same counting as the push retry: with auth failing, attempts 1 and 2 pull again and
        // attempt 3 reports failure with the auth message as responseCode. A null message throws.
        this$1.this$0.authRetryCount++;
        if (!val$complete && this$1.this$0.authRetryCount >= 3) {
            int returnCode = val$message.equals("010") ? -17 : -5;
            MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
            response.resultCode = val$message;
            response.resultCode = MGConnectionManager.errorCodeToString(returnCode);
            this$1.this$0.authRetryCount = 0;
            Log.e("PUBLIS", "ContentsInfoSync#connectPullContentsInfoData() auth error");
            this$1.val$listener.onPullResult(false, response, null);
            return;
        }
        // Exceptions on this thread cannot reach the catch blocks in sync. reportPullError gives
        // the listener an "L08" failure, which sync reports as RESULT_NG_WITH_NETWORK.
        try {
            ContentsInfoSync$6 outer = this$1;
            outer.this$0.pullContentsInfo(outer.val$listener);
        } catch (JsonSyntaxException e) {
            ContentsInfoSync$6 outer = this$1;
            ContentsInfoSync.reportPullError(outer.this$0, outer.val$listener);
            e.printStackTrace();
        } catch (JsonIOException e) {
            ContentsInfoSync$6 outer = this$1;
            ContentsInfoSync.reportPullError(outer.this$0, outer.val$listener);
            e.printStackTrace();
        } catch (IOException e) {
            ContentsInfoSync$6 outer = this$1;
            ContentsInfoSync.reportPullError(outer.this$0, outer.val$listener);
            e.printStackTrace();
        } catch (ParseException e) {
            ContentsInfoSync$6 outer = this$1;
            ContentsInfoSync.reportPullError(outer.this$0, outer.val$listener);
            e.printStackTrace();
        }
    }
}

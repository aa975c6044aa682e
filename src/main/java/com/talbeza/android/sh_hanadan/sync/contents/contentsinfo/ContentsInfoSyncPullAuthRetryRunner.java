/*
 * Runs on the thread that PullAuthListener starts after a re-auth attempt. It counts the attempt
 * on the shared ContentsInfoSync and gives up with an error once an unfinished auth reaches three
 * attempts; otherwise it pulls again with the original listener.
 */
package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.ParseException;

public class ContentsInfoSyncPullAuthRetryRunner implements Runnable {
    public final ContentsInfoSync.PullAuthListener authListener;
    public final boolean complete;
    public final String message;

    public ContentsInfoSyncPullAuthRetryRunner(ContentsInfoSync.PullAuthListener authListener, boolean complete, String message) {
        this.authListener = authListener;
        this.complete = complete;
        this.message = message;
    }

    @Override
    public void run() {
        authListener.sync.authRetryCount++;
        if (!complete && authListener.sync.authRetryCount >= 3) {
            // Message "010" gives error code -17 and any other message gives -5; the count is
            // reset before the failure is reported.
            int returnCode = message.equals("010") ? -17 : -5;
            MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
            response.resultCode = message;
            response.resultCode = MGConnectionManager.errorCodeToString(returnCode);
            authListener.sync.authRetryCount = 0;
            Log.e("PUBLIS", "ContentsInfoSync#connectPullContentsInfoData() auth error");
            authListener.listener.onPullResult(false, response, null);
            return;
        }
        // This thread is outside sync's try block, so each parse or I/O exception from the retried
        // pull is reported through reportPullError, or the listener would never be called.
        try {
            authListener.sync.pullContentsInfo(authListener.listener);
        } catch (JsonSyntaxException e) {
            ContentsInfoSync.reportPullError(authListener.sync, authListener.listener);
            e.printStackTrace();
        } catch (JsonIOException e) {
            ContentsInfoSync.reportPullError(authListener.sync, authListener.listener);
            e.printStackTrace();
        } catch (IOException e) {
            ContentsInfoSync.reportPullError(authListener.sync, authListener.listener);
            e.printStackTrace();
        } catch (ParseException e) {
            ContentsInfoSync.reportPullError(authListener.sync, authListener.listener);
            e.printStackTrace();
        }
    }
}

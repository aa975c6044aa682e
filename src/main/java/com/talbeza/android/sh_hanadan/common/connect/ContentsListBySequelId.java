/*
 * Fetches the contents list for one sequel ID from inside an authentication callback, so the
 * request only starts once authentication has reported. The fields sequelId, source and owner must
 * be set before onResult runs; owner is used without a null check and holds the retry counter
 * shared across attempts. On result -5, onResult calls itself, which repeats the request on the
 * same thread and within the same call.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;

/**
 *
 * ContentsListBySequelId<br>
 *
 */
public class ContentsListBySequelId {
    /** リトライ回数 */
    public volatile int retryCount = 0;

    /**
     * Fields are public and unset by any constructor; whoever creates this listener fills them in
     * before passing it to authentication.
     */
    public static class FetchContentsAuthListener implements MGAccountManager.AccountManagerAuthListener {
        public String sequelId;
        public MGTaskManager.GetContentsListJsonListener listener;
        public String source;
        public ContentsListBySequelId owner;

        @Override
        public void onResult(final boolean aIsSuccess, final int aResultCode, final String aEntryLogCode) {
            if (aIsSuccess) {
                final ContentsListBySequelId owner = this.owner;
                final String sequelId = this.sequelId;
                final MGTaskManager.GetContentsListJsonListener listener = this.listener;
                final String source = this.source;
                // Unlike the category fetch, this request passes no context and no file manager,
                // and gives sequelId and VIEWER_VERSION in their place.
                MGConnectionManager.MGResponse mgResponse = ConnectV1Contents.fetchContents(null, null, "SHXM07A", sequelId,
                        MGConnectionManager.VIEWER_VERSION, SLIM_CONFIG.VIEWER_FORMATS, null, null, null, true, true, null, source, true);
                if (mgResponse == null) {
                    mgResponse = new MGConnectionManager.MGResponse();
                    mgResponse.resultCode = "L08";
                }
                final int errorType = MGConnectionManager.getResultCode(mgResponse.resultCode);
                if (errorType != -24 && errorType != -17) {
                    if (errorType == -5) {
                        // Counts 0 to 3 each allow one more attempt, so the recursion is at most
                        // four calls deep before -5 is reported with "L06".
                        if (owner.retryCount <= 3) {
                            owner.retryCount++;
                            // リトライ時は再度取得する
                            onResult(aIsSuccess, aResultCode, aEntryLogCode);
                            return;
                        }
                        if (listener != null) {
                            listener.onContentsListJson(-5, null, "L06");
                        }
                        return;
                    }
                    // Same mapping as ContentsListByCid.ContentsListFetchRunnable: 0 and 3 succeed, -24 and -17 pass through
                    // with the body, and everything else becomes -1 with "L08".
                    if (errorType != 0 && errorType != 3) {
                        owner.retryCount = 0;
                        if (listener != null) {
                            listener.onContentsListJson(-1, null, "L08");
                        }
                        return;
                    }
                }
                owner.retryCount = 0;
                if (listener != null) {
                    listener.onContentsListJson(errorType, mgResponse.resultPath, mgResponse.resultCode);
                }
                return;
            }
            // On failed authentication no request is made; the listener gets the authentication's
            // result and entry log code.
            if (this.listener != null) {
                this.listener.onContentsListJson(aResultCode, null, aEntryLogCode);
            }
        }

        @Override
        public boolean onError(final int aErrorCode, final String aReason) {
            return false;
        }

    }
}

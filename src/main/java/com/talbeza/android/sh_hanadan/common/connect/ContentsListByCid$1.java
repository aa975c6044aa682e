package com.talbeza.android.sh_hanadan.common.connect;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;

import java.util.List;

/**
 * One contents list fetch for categoryIdList. On result -5 it re-authenticates and repeats the
 * whole fetch on a new thread, up to the retry limit.
 */
public class ContentsListByCid$1 implements Runnable {
    public final ContentsListByCid owner;
    public final List categoryIdList;
    public final String accountId;
    public final MGTaskManager.GetContentsListJsonListener listener;

    public ContentsListByCid$1(final ContentsListByCid param1, final List param2, final String param3, final MGTaskManager.GetContentsListJsonListener param4) {
        this.owner = param1;
        this.categoryIdList = param2;
        this.accountId = param3;
        this.listener = param4;
    }

    @Override
    public void run() {
        final ContentsListByCid owner = this.owner;
        Context context = owner.context;
        String[] appIds = SLIM_CONFIG.APP_IDS;
        MGConnectionManager.MGResponse mgResponse = ConnectV1Contents.fetchContentsWithoutSequel(context, null, "SHXM07A",
                String.format(java.util.Locale.US, MGConnectionManager.CONTENTS_LIST_URL_FORMAT, 1, this.categoryIdList.size()),
                SLIM_CONFIG.VIEWER_FORMATS, null, null, this.categoryIdList, true,
                true, owner.fileManager, this.accountId, true);
        // A null response is given status "L08" so that it passes through the same result code
        // mapping as a real one.
        if (mgResponse == null) {
            mgResponse = new MGConnectionManager.MGResponse();
            mgResponse.resultCode = "L08";
        }
        final int errorType = MGConnectionManager.getResultCode(mgResponse.resultCode);
        // Codes -24 and -17 skip both the retry and failure branches. They reach the listener
        // unchanged, together with the body.
        if ((errorType != -24) && (errorType != -17)) {
            if (errorType == -5) {
                // リトライ
                if (owner.retryCount > 3) {
                    if (ContentsListByCid$1.this.listener != null) {
                        ContentsListByCid$1.this.listener.onContentsListJson(-5, null, "L06");
                    }
                    return;
                }
                ++owner.retryCount;
                final MGAccountManager accountManager = owner.accountManager;
                accountManager.requestAuth(accountManager.getSavedAccount(), owner.accountManager.getSavedPassword(), new MGAccountManager.AccountManagerAuthListener() {
                    @Override
                    public void onResult(final boolean aIsSuccess, final int aResultCode, final String aEntryLogCode) {
                        if (aIsSuccess) {
                            // 正常に認証できたらスレッドを立て直す
                            final ContentsListByCid$1 outer = ContentsListByCid$1.this;
                            // A new instance with the same arguments repeats the fetch after login
                            // and runs at lowest thread priority.
                            final Thread thread = new Thread(new ContentsListByCid$1(outer.owner, outer.categoryIdList, outer.accountId, outer.listener));
                            thread.setPriority(Thread.MIN_PRIORITY);
                            thread.start();
                            return;
                        }
                        // A failed login forwards the auth result code and entry log code to the
                        // listener.
                        if (ContentsListByCid$1.this.listener != null) {
                            ContentsListByCid$1.this.listener.onContentsListJson(aResultCode, null, aEntryLogCode);
                        }
                    }

                    @Override
                    public boolean onError(final int aErrorCode, final String aReason) {
                        return false;
                    }
                });
                return;
            }
            // Codes 0 and 3 count as success. Any other code resets the retries and is reported as
            // -1 with "L08", without a body.
            if ((errorType != 0) && (errorType != 3)) {
                // 失敗
                owner.retryCount = 0;
                if (ContentsListByCid$1.this.listener != null) {
                    ContentsListByCid$1.this.listener.onContentsListJson(-1, null, "L08");
                }
                return;
            }
        }

        // Resetting on success gives the next fetch the full retry budget.
        owner.retryCount = 0;
        if (ContentsListByCid$1.this.listener != null) {
            ContentsListByCid$1.this.listener.onContentsListJson(errorType, mgResponse.resultPath, mgResponse.resultCode);
        }
    }
}

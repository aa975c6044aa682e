/*
 * Fetches a contents list for a list of category IDs and reports the outcome to a
 * GetContentsListJsonListener. ContentsListByCid holds the context, the account and file managers
 * and a retry counter, all read by each ContentsListFetchRunnable. One runnable makes one request.
 * On result -5 it authenticates again with the saved account and password and, if that succeeds,
 * starts a new thread with a fresh runnable that repeats the request. Codes 0, 3, -24 and -17
 * reach the listener with the response path, and any other code becomes -1 with "L08".
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import java.util.List;

/**
 *
 * ContentsListByCid<br>
 * <br>
 * コンテンツリストを取得するためのクラス<br>
 *
 */
public class ContentsListByCid {
    /** リトライ回数 */
    public volatile int retryCount = 0;
    /** コンテキスト */
    public final Context context;
    /** アカウント情報 */
    public final MGAccountManager accountManager;
    /** ファイルマネージャ */
    public final MGFileManager fileManager;

    /**
     * コンストラクタ
     */
    public ContentsListByCid(final Context aContext, final MGAccountManager aAccountManager, final MGFileManager aFileManager) {
        // State shared by every ContentsListFetchRunnable run. retryCount is volatile because each retry
        // starts a new thread that reads and updates it.
        context = aContext;
        accountManager = aAccountManager;
        fileManager = aFileManager;
    }

    public static class ContentsListFetchRunnable implements Runnable {
        public final ContentsListByCid owner;
        public final List categoryIdList;
        public final String accountId;
        public final MGTaskManager.GetContentsListJsonListener listener;

        public ContentsListFetchRunnable(final ContentsListByCid owner, final List categoryIdList, final String accountId, final MGTaskManager.GetContentsListJsonListener listener) {
            this.owner = owner;
            this.categoryIdList = categoryIdList;
            this.accountId = accountId;
            this.listener = listener;
        }

        @Override
        public void run() {
            final ContentsListByCid owner = this.owner;
            Context context = owner.context;
            // The URL format is filled with 1 and the number of category IDs, e.g. 1 and 3 for
            // three IDs; Locale.US keeps the digits ASCII whatever the device locale.
            MGConnectionManager.MGResponse mgResponse = ConnectV1Contents.fetchContentsWithoutSequel(context, null, "SHXM07A",
                    String.format(java.util.Locale.US, MGConnectionManager.CONTENTS_LIST_URL_FORMAT, 1, this.categoryIdList.size()),
                    SLIM_CONFIG.VIEWER_FORMATS, null, null, this.categoryIdList, true,
                    true, owner.fileManager, this.accountId, true);
            // A null response is replaced by one carrying "L08", so the code below always has a
            // response to read instead of failing on null.
            if (mgResponse == null) {
                mgResponse = new MGConnectionManager.MGResponse();
                mgResponse.resultCode = "L08";
            }
            final int errorType = MGConnectionManager.getResultCode(mgResponse.resultCode);
            // -24 and -17 skip both the retry and the failure branches and fall through to the
            // final report with the response's path and code.
            if ((errorType != -24) && (errorType != -17)) {
                if (errorType == -5) {
                    // リトライ
                    if (owner.retryCount > 3) {
                        if (ContentsListFetchRunnable.this.listener != null) {
                            ContentsListFetchRunnable.this.listener.onContentsListJson(-5, null, "L06");
                        }
                        return;
                    }
                    ++owner.retryCount;
                    final MGAccountManager accountManager = owner.accountManager;
                    // Authentication reports through the callback. On success the request is
                    // repeated on a new minimum-priority thread; on failure the listener gets the
                    // authentication's result and entry log code.
                    accountManager.requestAuth(accountManager.getSavedAccount(), owner.accountManager.getSavedPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(final boolean aIsSuccess, final int aResultCode, final String aEntryLogCode) {
                            if (aIsSuccess) {
                                // 正常に認証できたらスレッドを立て直す
                                final ContentsListFetchRunnable outer = ContentsListFetchRunnable.this;
                                final Thread thread = new Thread(new ContentsListFetchRunnable(outer.owner, outer.categoryIdList, outer.accountId, outer.listener));
                                thread.setPriority(Thread.MIN_PRIORITY);
                                thread.start();
                                return;
                            }
                            if (ContentsListFetchRunnable.this.listener != null) {
                                ContentsListFetchRunnable.this.listener.onContentsListJson(aResultCode, null, aEntryLogCode);
                            }
                        }

                        @Override
                        public boolean onError(final int aErrorCode, final String aReason) {
                            return false;
                        }
                    });
                    return;
                }
                if ((errorType != 0) && (errorType != 3)) {
                    // 失敗
                    owner.retryCount = 0;
                    if (ContentsListFetchRunnable.this.listener != null) {
                        ContentsListFetchRunnable.this.listener.onContentsListJson(-1, null, "L08");
                    }
                    return;
                }
            }

            // Also reached for -24 and -17, so these codes reset the counter and are passed to the
            // listener unchanged.
            owner.retryCount = 0;
            if (ContentsListFetchRunnable.this.listener != null) {
                ContentsListFetchRunnable.this.listener.onContentsListJson(errorType, mgResponse.resultPath, mgResponse.resultCode);
            }
        }
    }
}

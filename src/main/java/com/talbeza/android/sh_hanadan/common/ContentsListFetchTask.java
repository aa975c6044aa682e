/*
 * Fetches one page of the user-dependent contents list in the background and hands it to the
 * executor for a DB update. requestContents runs on the worker thread: it checks whether
 * userDependedItems is empty, computes totalPages, builds the URL for the executor's current page
 * and downloads into a file. onPostExecute then runs on the UI thread and takes one of four paths.
 * On cancel it reports -7. When there was nothing to fetch it starts the finished callback and
 * posts ContentsListPostRunnable. On an error code it calls handleError. Otherwise it moves to the
 * next page and calls updateDb, passing finishedCallback only for the last page.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_hanadan.common.connect.ConnectV1Contents;
import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class ContentsListFetchTask extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {
    public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;
    public final boolean forceRefresh;
    public final Runnable finishedCallback;
    /**
     * Written on the worker thread in requestContents and read later in onPostExecute; volatile
     * makes that write visible across the two threads.
     */
    public volatile boolean contentsEmpty = false;

    public ContentsListFetchTask(MGPurchaseContentsManager.UpdateContentsListExecutor executor,
            Runnable finishedCallback, boolean forceRefresh) {
        this.executor = executor;
        this.forceRefresh = forceRefresh;
        this.finishedCallback = finishedCallback;
    }

    /**
     * Never returns null: when the fetch gives null, an empty response with a null resultCode is
     * returned instead.
     */
    public MGConnectionManager.MGResponse requestContents() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        synchronized (executor.userDependedLock) {
            this.contentsEmpty = executor.userDependedItems.isEmpty();
        }

        // On this path only the consistency adjustment runs, and onPostExecute takes the
        // contentsEmpty branch rather than checking the result code.
        if (this.contentsEmpty) {
            // ユーザー依存コンテンツがない場合は整合処理のみ行う
            MGPurchaseContentsManager.UpdateContentsListExecutor.adjustConsistency(executor,
                    MGContentsManager.ContentsItemType.TYPE_USER_DEPENDED);
            return new MGConnectionManager.MGResponse();
        }

        // 引数に設定する値を初期化する。
        int temppageNumber = 0;
        synchronized (executor.userDependedLock) {
            int count = executor.userDependedItems.size();
            // The size is read again under the lock and may be zero by now, which gives zero
            // pages.
            if (count == 0) {
                // No work to do.
                temppageNumber = 0;
            } else if (count <= 50) {
                // Only requesting one page.
                temppageNumber = 1;
            } else {
                // 最初のページは最大50件、そのあとは最大200件ずつ。
                count -= 50;
                // Ceiling division after the first page, e.g. 300 items: 300-50=250,
                // (250+199)/200=2, so totalPages=3; 50 items give exactly 1 page.
                temppageNumber = 1 + (count + 200 - 1) / 200;

            }
        }

        synchronized (executor.lock) {
            // totalPages is guarded by executor.lock, which is a different lock from
            // userDependedLock.
            executor.totalPages = temppageNumber;
        }

        // Passed as the second URL format argument and always 0.
        final int NUM_BOOK = 0;
        int requestPageNum = executor.getCurrentPage();

        // Only the ids for the current page are sent, and the same page number goes into the URL.
        // Each fetch writes its result to contentListJsonPath plus a random UUID, so every page
        // gets a distinct file.
        List<String> requestBookIds = executor.getUserDependedIds(requestPageNum);

        // --------------------- パラメータ設定ここまで
        // ---------------------------------------------------------------

        // 接続先URLをつくる
        String serverUrl = String.format(Locale.US, MGConnectionManager.CONTENTS_LIST_URL_FORMAT,
                requestPageNum, NUM_BOOK);

        // ---------------------------------------------------------------
        // 通信準備

        String filePath = executor.contentsManager.contentListJsonPath + UUID.randomUUID().toString();

        // -----------------------------------------------------------------
        // APIよりコンテンツ情報を取得
        MGConnectionManager.MGResponse response = ConnectV1Contents.fetchContentsWithoutSequel(
                executor.contentsManager.context, null, "SHXM07A", serverUrl,
                SLIM_CONFIG.VIEWER_FORMATS,
                null, null, requestBookIds,
                true, true, executor.fileManager, filePath, true
        );

        if (response == null) {
            response = new MGConnectionManager.MGResponse();
            response.resultCode = null;
        }

        return response;
    }

    @Override
    public MGConnectionManager.MGResponse doInBackground(Void... params) {
        return requestContents();
    }

    @Override
    public void onCancelled() {
        // requestTask is cleared before reporting -7 with the executor's reply, posting a
        // no-update sync result and clearing the debug fetching flag.
        executor.requestTask = null;

        // タスクがキャンセルされたらonRequestComplete()を呼出
        executor.finishWithResult(-7, executor.reply, null);

        MGPurchaseContentsManager.postSyncResult(executor.contentsManager,
                MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);

        DebugWindow.setUserDependedFetching(false);
    }

    @Override
    public void onPostExecute(MGConnectionManager.MGResponse response) {
        // 終了済みの場合は何も処理しない。
        executor.requestTask = null;
        // requestTask has been cleared on every path; if the executor already finished, this
        // result is dropped without any callback.
        if (executor.finished) {
            return;
        }
        if (isCancelled()) {
            // タスクがキャンセルされたらonRequestComplete()を呼出
            executor.finishWithResult(-7, executor.reply, null);

            MGPurchaseContentsManager.postSyncResult(executor.contentsManager,
                    MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);

            DebugWindow.setUserDependedFetching(false);

            return;
        } else if (contentsEmpty) {
            // The finished callback runs on a new low-priority thread, while
            // ContentsListPostRunnable is posted to executorHandler, and nothing orders these two
            // against each other.
            Thread thread = new Thread(new MGPurchaseContentsManagerFetchFinishedCallbackRunnable(ContentsListFetchTask.this));
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

            executor.executorHandler.post(new ContentsListPostRunnable(ContentsListFetchTask.this));
        } else {
            // エラーチェック
            int errorCode = MGConnectionManager.getResultCode(response.resultCode);
            // Codes 0 and 11 both count as success; any other code goes to handleError and posts
            // RESULT_NG_WITH_NETWORK.
            if (0 != errorCode && 11 != errorCode) {
                Log.e("PUBLIS", "MGPurchaseContentsManager:startUpdateUserDependedContentsList onPostExecute() skip because isCancel or task is already cleared");
                // エラーがあった場合は再リトライ可能処理
                executor.handleError(errorCode, response);
                MGPurchaseContentsManager.postSyncResult(executor.contentsManager,
                        MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK, response);
                DebugWindow.setUserDependedFetching(false);
                return;
            }

            // For code 11 the response path is not read, and this fixed string goes to updateDb
            // instead.
            String json = "empty_v1_json";
            if (errorCode == 0) {
                json = response.resultPath;
            }

            // ここに来る＝エラーではない
            int currentPageIndex = executor.getCurrentPage();
            int pageNumber = executor.getTotalPages();
            // For example, page 3 of 3 is the last page and page 1 of 3 is not.
            boolean isLastPage = executor.getCurrentPage() >= executor.getTotalPages();

            // 再取得回数を初期化
            executor.retryCount = -1;

            Runnable runnable = null;
            // Earlier pages advance currentPage and ask executorHandler for the next page before
            // this page's DB update starts, so the next fetch can overlap the DB work.
            if (isLastPage) {
                runnable = finishedCallback;
            } else if (!isLastPage) {
                executor.setCurrentPage(currentPageIndex + 1);

                // シンクリクエスト中に、次のページの処理を行う
                executor.executorHandler.sendUserDependedUpdate(false);
            }
            // currentPageIndex and pageNumber were read before setCurrentPage, so updateDb gets
            // the page that was just fetched.
            MGPurchaseContentsManager.UpdateContentsListExecutor.updateDb(executor, json, response, forceRefresh,
                    isLastPage, currentPageIndex, pageNumber, MGContentsManager.ContentsItemType.TYPE_USER_DEPENDED,
                    runnable);

        }
    }
}

/*
 * Fetches one page of the contents list in the background and hands the reply to the executor.
 * doInBackground runs the request and, for result code 0 or 11, updates executor.totalPages under
 * executor.lock. onPostExecute then either ends the sync (executor finished, task cancelled or an
 * error code) or requests the next page and passes the reply to updateDb. Every exit clears
 * executor.requestTask first, and a cancel finishes the executor with -7 and posts
 * RESULT_OK_NOUPDATE.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager.MGResponse;
import com.talbeza.android.sh_hanadan.common.MGContentsManager.ContentsItemType;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager.UpdateContentsListExecutor;
import com.talbeza.android.sh_hanadan.common.connect.ConnectV1Contents;
import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;

import java.util.UUID;

/**
 * コンテンツ一覧の取得を行うタスク
 */
public class MGPurchaseContentsManagerContentsListPageRequestTask extends AsyncTask<Void, Void, MGResponse> {
    /** 親クラスのインスタンス */
    public final UpdateContentsListExecutor executor;

    /** 取得に使うパス */
    public final String path;

    /** startRequestに渡すフラグ */
    public final boolean fullSync;

    /** startRequestに渡す完了時の処理 */
    public final Runnable onComplete;

    /**
     * fullSync and onComplete are not used by the task itself; they are only passed on to updateDb
     * after a normal reply.
     */
    public MGPurchaseContentsManagerContentsListPageRequestTask(UpdateContentsListExecutor executor,
                                                            String path, boolean isFullSync
            , Runnable onComplete
    ) {
        this.executor = executor;
        this.path = path;
        this.fullSync = isFullSync;
        this.onComplete = onComplete;
    }

    @Override
    public MGResponse doInBackground(Void... params) {
        // スレッドの優先度を最低にする
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // 接続ごとに一意になるタグ
        String requestTag = executor.contentsManager.contentListJsonPath + UUID.randomUUID().toString();

        // webaccess
        MGResponse loadedResponse = ConnectV1Contents.fetchContentsWithoutSequel(
                executor.contentsManager.context,
                executor.lastUpdate,
                "SHXM07A",
                path,
                SLIM_CONFIG.VIEWER_FORMATS,
                SLIM_CONFIG.METADATA_TAG_GROUP,
                SLIM_CONFIG.PARAM_KEYS,
                null,
                true,
                true,
                executor.fileManager,
                requestTag,
                true);
        // A null reply becomes an empty response with a null body, so the code parsing and
        // onPostExecute never receive a null response object.
        if (loadedResponse == null) {
            loadedResponse = new MGResponse();
            loadedResponse.body = null;
        }

        int statusPageNumber = MGConnectionManager.parseResultCode(loadedResponse.body);
        //結果コードが0か11の場合、ページ情報を更新する
        if (statusPageNumber == 0 || 11 == statusPageNumber) {
            int nextPage;
            // Code 0 takes the page count from the body; code 11 sets it one past the current
            // page, so current page 4 gives 5.
            if (statusPageNumber == 0) {
                nextPage = readTotalPages(loadedResponse);
            } else {
                nextPage = executor.getCurrentPage() + 1;
            }
            // Written under executor.lock because this runs on the background thread while the
            // executor reads it elsewhere.
            synchronized (executor.lock) {
                executor.totalPages = nextPage;
            }
        }
        return loadedResponse;
    }

    @Override
    public void onCancelled() {
        executor.requestTask = null;
        executor.finishWithResult(-7, executor.reply, null);
        MGPurchaseContentsManager.postSyncResult(executor.contentsManager, ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
        DebugWindow.setKeepMetaFetching(false);
    }

    @Override
    public void onPostExecute(MGResponse receivedResponse) {
        executor.requestTask = null;
        // A reply arriving after the executor has finished is dropped, with no further result
        // posted.
        if (executor.finished) {
            return;
        }
        if (isCancelled()) {
            executor.finishWithResult(-7, executor.reply, null);
            MGPurchaseContentsManager.postSyncResult(executor.contentsManager, ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
            DebugWindow.setKeepMetaFetching(false);
            return;
        }

        //失敗時の分岐
        int resultCode = MGConnectionManager.parseResultCode(receivedResponse.body);
        if (resultCode != 0 && 11 != resultCode) {
            executor.handleError(resultCode, receivedResponse);
            MGPurchaseContentsManager.postSyncResult(executor.contentsManager, ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK, receivedResponse);
            DebugWindow.setKeepMetaFetching(false);
            return;
        }

        //以降が通常受信ケース
        String jsonToSend;
        if (resultCode == 0) {
            jsonToSend = receivedResponse.resultPath;
        } else {
            jsonToSend = "empty_v1_json";
        }
        // Both values are read before requestNextPage runs, so updateDb receives the page numbers
        // as they stood for this reply.
        int prevStatusPage = executor.getCurrentPage();
        int nextPageNumber = executor.getTotalPages();

        executor.retryCount = -1; //リトライ回数をクリアする
        boolean retryNeeded = false;
        // True once the current page reaches totalPages: with code 0 and total_pages 3 on page 3
        // it is set; after code 11 on page 4, totalPages is 5 and it stays false unless the
        // current page has moved.
        if (executor.getCurrentPage() >= executor.getTotalPages()) {
            retryNeeded = true;
        }

        executor.requestNextPage(retryNeeded);
        MGPurchaseContentsManager.UpdateContentsListExecutor.updateDb(executor, jsonToSend, receivedResponse, fullSync, retryNeeded, prevStatusPage, nextPageNumber,
                ContentsItemType.TYPE_KEEP_METADATA
                , onComplete
        );
    }

    /**
     * The page count of a contents list answer (its total_pages); the current page when the body
     * has none, so the update ends after this page.
     */
    public final int readTotalPages(MGResponse response) {
        // Any exception, including a null body, text that is not JSON or a missing key, reaches
        // the fallback; a body of {"total_pages":3} yields 3.
        try {
            return new org.json.JSONObject(new String(response.body, "UTF-8")).getInt("total_pages");
        } catch (Exception e) {
            return executor.getCurrentPage();
        }
    }
}

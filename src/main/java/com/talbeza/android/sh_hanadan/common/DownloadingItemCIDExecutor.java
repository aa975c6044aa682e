/*
 * Specializes ListByCidExecutor for a list of CIDs of contents being downloaded, passing the list
 * and flags to the parent and sending local database updates through the purchase manager's update
 * handler as queued messages.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.Context;
import android.os.Message;

import java.util.List;

/**
 * ダウンロード中コンテンツのCIDを起点にコンテンツ情報を取得するための処理.
 */
public class DownloadingItemCIDExecutor extends ListByCidExecutor {
    /**
     * コンストラクタ
     * @param contentsConnectionResultHandler 未使用(親クラスにはnullを渡す)
     * @param context                         Context
     * @param downloadContentIdList           ダウンロード中コンテンツのCIDのリスト
     * @param connectionListener              更新完了時のリスナー
     */
    public DownloadingItemCIDExecutor(Void contentsConnectionResultHandler, Context context,
                                      List<String> downloadContentIdList,
                                      MGTaskManager.GetContentsListConnectionListener connectionListener,
                                      boolean isMagazine, boolean isReadingView, boolean isWriteable, String threadName) {
        // The parent always receives null as its first argument, whatever is passed here, followed
        // by isMagazine and isWriteable in that order.
        super(null, context, downloadContentIdList, connectionListener, isMagazine, isWriteable, threadName);
    }

    /**
     * ローカルDB更新
     * @param periodicMagazineId DB更新するコンテンツのContentId
     * @param dbUpdatedListener DB更新終了コールバックインスタンス
     */
    @Override
    public boolean updateDb(final String periodicMagazineId, final MGPurchaseContentsManager.DbUpdatedListener dbUpdatedListener) {
        // Returns false without queuing anything when the purchase manager has no update handler,
        // so dbUpdatedListener is not registered on that path.
        MGPurchaseContentsManager.UpdateDbSubHandler updateDbHandler = purchaseManager.updateDbHandler;
        if (updateDbHandler != null) {
            MGPurchaseContentsManager.UpdateDbSubHandler.RequestUpdateDbInfo requestUpdateDbInfo =
                    updateDbHandler. new RequestUpdateDbInfo(periodicMagazineId, dbUpdatedListener, false, this, 0);
            // The request joins pendingRequests under the handler's monitor before the message is
            // sent. It is therefore already queued when the handler processes the message, which
            // carries the same request as its obj.
            synchronized (updateDbHandler) {
                updateDbHandler.pendingRequests.add(requestUpdateDbInfo);
            }
            Message msg = Message.obtain(updateDbHandler, 3, requestUpdateDbInfo);
            updateDbHandler.sendMessage(msg);
            return true;
        }
        return false;
    }
}

/*
 * Prefetch variant of the cid list executor. Its updateDb first trims the shared item cache, but
 * only when keeping the requested ids would push the cache past 200 entries. It then queues the
 * response on the purchase manager's update handler. The keep list is also the id list handed to
 * the superclass.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AdvanceGetItemCIDExecutor extends ListByCidExecutor
{
    // 処理対象のアイテム
    public final List<String> remainContentIds;

    /**
     * コンストラクタ
     * 先読み時の動作のため、後処理として、キャッシュが上限を超えている場合、残す予定のID以外を削減する
     * @param remainContentIds  残す予定のIDのリスト
     */
    public AdvanceGetItemCIDExecutor(final Void callback,
                                     final Context context, final List<String> remainContentIds,
                                     final MGTaskManager.GetContentsListConnectionListener getContentListListener,
                                     final boolean isWiFi, final boolean sortedByPurchase,
                                     final boolean forceUpdate, final String purchaseManager) {
        // The same remainContentIds list goes to the superclass as the ids to fetch and is kept
        // here as the ids to protect when trimming.
        super(null, context, remainContentIds, getContentListListener, isWiFi, forceUpdate, purchaseManager);
        this.remainContentIds = remainContentIds;
    }

    /**
     * DB更新を実行
     */
    @Override
    public boolean updateDb(final String response, final MGPurchaseContentsManager.DbUpdatedListener callback){
        // 残したい情報以外をキャッシュ上から削除する
        MGContentsManager manager = this.purchaseManager;
        if (remainContentIds == null) {
            Log.e("PUBLIS", "MGContentsManager:reduceAdvanceGetItemCacheIfNecessary remainContentIdList is null");
        } else {
            // The global write lock covers both the count and the trim, so the cache cannot change
            // between them.
            ReentrantReadWriteLock.WriteLock writeLock = MGContentsManager.globalWriteLock;
            writeLock.lock();
            try {
                // キャッシュ済みのIDと残す予定のIDの合計が上限を超えた場合のみ削減
                HashSet<Object> ids = new HashSet<>();
                ids.addAll(MGContentsManager.itemCache.firstContents.keySet());
                ids.addAll(remainContentIds);
                // Overlapping ids count once. For example, 150 cached ids plus 80 kept ids with 30
                // shared make 200, so nothing is trimmed; one more distinct id makes 201 and
                // triggers reduceAdvanceGetItemCache.
                if (ids.size() > 200) {
                    manager.reduceAdvanceGetItemCache(remainContentIds);
                }
            } finally {
                // The lock is released in finally even if the trim throws.
                writeLock.unlock();
            }
        }

        // 取得したcidやitemの情報をキャッシュ上に持つ機能へ移譲
        MGPurchaseContentsManager.UpdateDbSubHandler updateDbHandler = this.purchaseManager.updateDbHandler;
        boolean requested;
        // Without an update handler nothing is queued, the callback is not passed anywhere, and
        // false is returned.
        if (updateDbHandler == null) {
            requested = false;
        } else {
            MGPurchaseContentsManager.UpdateDbSubHandler.RequestUpdateDbInfo info = updateDbHandler.new RequestUpdateDbInfo(response,
                    callback, false, this, 0);
            // The request is added to pendingRequests under the handler's monitor before the
            // what-4 message that carries the same info object is sent.
            synchronized (updateDbHandler) {
                updateDbHandler.pendingRequests.add(info);
            }
            updateDbHandler.sendMessage(Message.obtain(updateDbHandler, 4, info));
            // True means only that the request was queued, not that the DB update has finished.
            requested = true;
        }
        return requested;
    }
}

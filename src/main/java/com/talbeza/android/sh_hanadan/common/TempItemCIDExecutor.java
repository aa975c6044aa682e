/*
 * Replaces the database update with a request queued on the purchase manager's UpdateDbSubHandler.
 * The request is added to the handler's pending list and posted at the front of its message queue.
 * updateDb returns false when no handler exists and true once the request is queued.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.Context;
import android.os.Message;

import java.util.List;

public class TempItemCIDExecutor extends ListByCidExecutor {
    public TempItemCIDExecutor(Void unused, Context context, List<String> cIdList, MGTaskManager.GetContentsListConnectionListener getContentsListConnectionListener, boolean isSupportServer,
                        boolean isActivity, boolean isCancelTarget, String tag) {
        super(null, context, cIdList, getContentsListConnectionListener, isSupportServer, isCancelTarget, tag);

    }

    @Override
    public boolean updateDb(String cId, MGPurchaseContentsManager.DbUpdatedListener dbUpdatedListener) {
        MGPurchaseContentsManager.UpdateDbSubHandler handler = this.purchaseManager.updateDbHandler;
        if (handler == null) {
            return false;
        }
        MGPurchaseContentsManager.UpdateDbSubHandler.RequestUpdateDbInfo requestInfo =
                handler.new RequestUpdateDbInfo(cId, dbUpdatedListener, false, this, 0);
        // The request is added under the handler's own lock before the message is sent, so it is
        // already pending by the time the message can be handled.
        synchronized (handler) {
            handler.pendingRequests.add(requestInfo);
        }
        handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 2, requestInfo));
        return true;
    }
}

/*
 * Waits for a contents-status change on one item and then replays the stored action for it. Each
 * update runs while holding the manager's monitor. It ignores notifications that arrive after
 * cancellation, notifications of other types, and those for other content ids. It acts only on
 * three settled statuses. It then removes the stored observer from the manager, looks the item up
 * again and calls executeActionType with the saved arguments.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.Observable;
import java.util.Observer;

public class MGPurchaseContentsManagerCancelDownloadingObserver implements Observer {
    public final MGPurchaseContentsManagerCancelDownloading parent;

    public MGPurchaseContentsManagerCancelDownloadingObserver(MGPurchaseContentsManagerCancelDownloading downloading, MGPurchaseContentsManager manager) {
        this.parent = downloading;
    }

    @Override
    public void update(Observable observable, Object data) {
        synchronized (parent.manager) {
            if (parent.cancelled) return;
            // data is cast without a check, so every notification from this Observable must carry
            // an ObserverNotificationInfo.
            ObserverNotificationInfo notificationInfo  = (ObserverNotificationInfo)data;
            if (notificationInfo.type != ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER)
                return;

            // equals is called on the notification's id, so a status notification must carry a
            // non-null contentsId.
            if (!notificationInfo.contentsStatusInfo.contentsId.equals(parent.item.contentsId)) return;
            ContentsListStatus.ContentsStatus status = notificationInfo.contentsStatusInfo.status;
            if (status == ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED ||
                    status == ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED ||
                    status == ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                // Removed before the action runs, so later notifications no longer reach this
                // observer even if the lookup below fails.
                parent.manager.deleteObserver(parent.observer);
                // itemを取得し直す。
                MGOnlineContentsListItem newItem = MGContentsManager.getOnlineItem(parent.item.contentsId);
                // When the item is no longer in the online list, the action is dropped, because
                // the observer has already been removed.
                if (newItem != null) {
                    parent.manager.executeActionType(parent.actionType, parent.context, newItem, parent.forceFlag, parent.listener, parent.skipDialog, parent.skipCheck, parent.retryFlag, parent.purchaseProcess);
                }
            }
        }
    }
}

/*
 * A status filter that matches an item that is purchased but not downloaded, not purchased and not
 * downloaded, waiting for download, or purchased and downloaded. Only the first test reads the
 * status under the item's read lock. The other three use the item's own helpers after that lock is
 * released, and the first true result ends the check.
 */
package com.talbeza.android.sh_hanadan.common;

/** 購入済み未ダウンロード、またはいずれかの状態判定が真となる場合にマッチする。 */
public class MGPurchaseContentsManagerNotInProgressStatusCheckable implements MGOnlineContentsListItem.ContentsStatusCheckable {
    public MGPurchaseContentsManagerNotInProgressStatusCheckable(MGPurchaseContentsManager manager) {
    }

    @Override
    public boolean matches(MGOnlineContentsListItem item) {
        item.readLock.lock();
        boolean result;
        try {
            result = item.getContentsStatus() == ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED;
        } finally {
            item.readLock.unlock();
        }

        if (result) return true;

        if (item.isNotPurchasedNotDownloaded()) {
            return true;
        }
        if (item.isDownloadWaiting()) {
            return true;
        }
        if (item.isPurchasedAndDownloaded()) {
            return true;
        }

        return false;
    }
}

/*
 * Content-list runner that switches every other active download into a notify-waiting status,
 * leaving the item with the given id untouched. A full download becomes DOWNLOAD_NOTIFY_WAITING
 * and a look-inside download becomes LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING. Items in any other status
 * are left as they are, and the runner always returns 0.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.List;

public class MGPurchaseContentsManagerOtherDownloadsToNotifyWaitingRunner implements MGContentsManager.ContentsListOperationRunner {
    public final String contentsId;

    public MGPurchaseContentsManagerOtherDownloadsToNotifyWaitingRunner(MGPurchaseContentsManager manager, String contentsId) {
        this.contentsId = contentsId;
    }

    @Override
    public int run(List<MGOnlineContentsListItem> allItems) {
        // 指定id以外のダウンロード中コンテンツを通知待ち状態とする
        for (MGOnlineContentsListItem item : allItems) {
            // Example: with contentsId A, item A (downloading) is skipped here, item B
            // (look-inside downloading) becomes LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING, and item C
            // (downloaded) matches neither branch.
            if (item.contentsId.equals(contentsId)) {
                continue;
            }
            if (item.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING) {
                item.applyContentsStatus(ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
            } else if (item.getContentsStatus() == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING) {
                item.applyContentsStatus(ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING);
            }
        }
        return 0;
    }
}

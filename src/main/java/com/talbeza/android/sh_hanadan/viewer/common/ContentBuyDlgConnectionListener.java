/*
 * Reports purchase results for the ContentBuyDlg held in dlg, which must be set before the first
 * notification. It ignores other items and turns -7 into a cancel only after the user has
 * cancelled. For any other nonzero result it stops download tracking and shows the error dialog
 * for that code.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

import java.util.List;

/**
 * ContentBuyDlg の対象コンテンツの通信結果を受け取り、キャンセルやエラーを通知するリスナー
 */
public class ContentBuyDlgConnectionListener implements MGTaskManager.ConnectionNotifyListener {

    public ContentBuyDlg dlg;

    @Override
    public boolean onConnectionNotify(final int type, final int result,
                                      final String contentsId, final MGLightContentsListItem content,
                                      final List<SubContent> subs) {
        // 対象のコンテンツでなければ何もしない
        if (dlg.contentsId == null || dlg.contentsId.equals(contentsId) == false) {
            return false;
        }
        // Returns true only when it sent a message; result 0 and an uncancelled -7 return false.
        if(result == -7) {
            if(dlg.canceled) {
                // ProgressDialog がキャンセルされた場合はダイアログをdismiss
                ContentBuyDlg.sendCancelMessage(dlg);
                return true;
            } else {
                return false;
            }
        } else if (result != 0) {
            dlg.downloadServiceManager.deleteObserver(dlg.downloadObserver);
            dlg.sendErrorCodeMessage(result);
            return true;
        }
        return false;
    }

}

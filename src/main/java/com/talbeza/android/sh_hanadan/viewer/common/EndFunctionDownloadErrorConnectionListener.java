/*
 * Filters download connection notifications down to the content EndFunction opened and turns
 * failures into a download error. All the work runs while holding the endFunction lock, so it
 * cannot overlap other code synchronized on the same EndFunction. The return value tells the
 * caller whether the notice was handled: true for cancel or failure, false for another content or
 * code 0.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

import java.util.List;

public class EndFunctionDownloadErrorConnectionListener implements MGTaskManager.ConnectionNotifyListener {
    public EndFunction endFunction;

    @Override
    public boolean onConnectionNotify(int connectionNotifyType, int code, String contentsId,
                                      MGLightContentsListItem item, final List<MGTaskManager.ConnectionNotifyListener.SubContent> newSubContentsList) {
        synchronized (endFunction) {
            MGOnlineContentsListItem contentsItem = endFunction.contentsItem;
            if (contentsItem == null || !contentsItem.contentsId.equals(contentsId)) {
                // EndFunctionでオープンしたコンテンツとは違うコンテンツなので無視する。
                return false;
            }
            // contents idが一致するので応答の具体的内容に応じた処理をする。
            if (EndFunction.isCancelledCode(endFunction, code)) {
                // キャンセル
                Log.e("PUBLIS", "EndFunctionDlg mSelectOnConnectionNotify.OnConnectionNotify() Cancel");
                return true;
            } else if (code != 0) {
                // 失敗
                endFunction.downloadServiceManager.deleteObserver(endFunction.downloadingObserver);
                endFunction.handler.sendDownloadError(code);
                return true;
            }
            return false;
        }
    }
}

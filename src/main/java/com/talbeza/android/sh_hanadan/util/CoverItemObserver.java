/*
 * Waits on an item's cover renderer until that item's thumbnail is cached, then unregisters itself
 * and reports the result to the listener. Notifications carrying another contents ID are skipped,
 * and a null cache keeps the observer registered for the next one.
 */
package com.talbeza.android.sh_hanadan.util;

import android.graphics.Bitmap;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

import java.util.Observable;
import java.util.Observer;

/** カバー画像が読み込まれたことを知らせるObserverです（サムネイル）。 */
public class CoverItemObserver implements Observer {
    public final MGOnlineContentsListItem item;
    public final CoverUtils.OnLoadBitmapListener listener;

    public CoverItemObserver(MGOnlineContentsListItem item, CoverUtils.OnLoadBitmapListener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void update(Observable observable, Object data) {
        String contentsId = (String) data;
        if (!item.getContentsId().equals(contentsId)) {
            return;
        }
        Bitmap coverBitmap = item.getCachedCover();
        // nullの場合は次のupdateを待つ
        if (coverBitmap != null) {
            // Removing the observer before the callback makes it one-shot, so later notifications
            // for the same ID do not call the listener again.
            item.getCoverRenderer().deleteObserver(this);
            if (coverBitmap != CoverUtils.emptyBitmap) {
                listener.onBitmapLoaded(contentsId, coverBitmap);
            } else {
                listener.onBitmapLoadFailed(contentsId);
            }
        }
    }
}

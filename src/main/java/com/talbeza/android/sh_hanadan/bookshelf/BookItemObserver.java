/*
 * Keeps one shelf cover and its read button in step with purchase and download events for the
 * contents id bound to it. The constructor registers the observer with both managers. bindContents
 * stores the id, bitmap, view type and position, then draws the cover through
 * ShelfConfig.coverViewRenderer and updates the button. update filters notifications on the
 * calling thread and posts the redraw to the Handler, which checks relevance again there because
 * the binding may have changed in between. Setting stopped makes later notifications do nothing.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;

import java.util.Observable;
import java.util.Observer;

public class BookItemObserver implements Observer {
    /**
     * These fields are volatile so values written by bindContents are seen by update even when a
     * notification arrives on another thread.
     */
    public volatile String contentsId;
    public volatile BookshelfCoverViewRenderer.ViewType viewType;
    public volatile int viewPosition;
    public volatile Bitmap coverBitmap;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this observer.
     */
    public final Handler handler = new Handler();
    
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final MGDownloadServiceManager mDmsManager;
    
    public final View coverView;
    public final Button readButton;
    
    public volatile boolean stopped = false;
    
    @Override
    public void update(Observable observable, Object data) {
        if (stopped) {
            return;
        }
        // A null id means nothing has been bound yet. bindContents never leaves it null, because
        // it turns null into an empty string.
        if (contentsId == null) {
            return;
        }
        // The cast assumes both managers pass ObserverNotificationInfo as the data.
        final ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
        if (isRelevantNotification(notificationInfo)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the handler thread, because bindContents may have rebound
                    // this view to another id since the post.
                    if (!isRelevantNotification(notificationInfo)) {
                        return;
                    }
                    BookshelfCoverViewRenderer renderer = ShelfConfig.coverViewRenderer;
                    renderer.renderCover(coverView, coverBitmap, contentsId, viewType, viewPosition, purchaseContentsManager);
                    MGOnlineContentsListItem item =MGContentsManager.getOnlineItem(contentsId);
                    updateReadButton(item);
                }
            });
        }
    }
    
    /**
     * Only two kinds of notification count: a status change for this id, and a finished-file
     * download for this id. Other download notices, other ids and every other type return false.
     */
    public final boolean isRelevantNotification(ObserverNotificationInfo info) {
        ObserverNotificationInfo.ObserverType observerType = info.type;
        if (observerType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER
                || observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
            switch (observerType) {
            case CONTENTS_STATUS_CHANGED_OBSERVER:
                String contentsId = info.contentsStatusInfo.contentsId;
                // The comparison starts from the notification's id, so a null this.contentsId just
                // yields false.
                if (!contentsId.equals(this.contentsId)) {
                    return false;
                }
                break;
            case DOWNLOADING_OBSERVER:
                ObserverNotificationInfo.DownloadingInfo downloadingInfo = info.downloadingInfo;
                if (!downloadingInfo.contentsId.equals(this.contentsId)) {
                    return false;
                }
                if (downloadingInfo.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
                    return false;
                }
                break;
            default:
                break;
            }
            return true;
        }
        return false;
    }
    
    public BookItemObserver(View coverView, Button readButton, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager) {
        this.readButton = readButton;
        this.coverView = coverView;
        this.purchaseContentsManager = purchaseContentsManager;
        this.mDmsManager = downloadServiceManager;
        // Registering here means notifications can reach update before bindContents runs; the null
        // contentsId check in update covers that case.
        purchaseContentsManager.addObserver(this);
        mDmsManager.addObserver(this);
    }
    
    public void bindContents(String contentsId, Bitmap coverBitmap, BookshelfCoverViewRenderer.ViewType viewType, int viewPosition) {
        this.contentsId = contentsId;
        this.viewType = viewType;
        this.viewPosition = viewPosition;
        this.coverBitmap = coverBitmap;
        // An empty string instead of null, so update no longer skips. An empty id matches only
        // notifications that carry an empty id.
        if (this.contentsId == null) {
            this.contentsId = "";
        }
        ShelfConfig.coverViewRenderer.renderCover(coverView, this.coverBitmap, contentsId, this.viewType, this.viewPosition, purchaseContentsManager);
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(this.contentsId);
        updateReadButton(item);
    }
    
    public final void updateReadButton(MGOnlineContentsListItem item) {
        // Without an online item, the button is left as it was and an error is logged.
        if (item == null) {
            Log.e("PUBLIS", "BookItemObserver:updateReadButton() item == null");
            return;
        }
        if (readButton == null) return;

        // ダウンロード済みかどうかのフラグ判定
        if(item.hasStatusFlags(192)) {
            // Downloaded items get larger text and normally the read label. A category whose
            // ordinal is 2 gets the open label instead.
            readButton.setTextSize(14);
            int text_id = R.string.shelf_btn_read;
            BookInfoUtils.Category category = BookshelfDB.getCategory(contentsId);
            if (category != null && category.ordinal() == 2) {
                text_id = R.string.shelf_btn_open;
            }
            readButton.setText(text_id);
        } else {
            // Items that are not downloaded get smaller text and the download label.
            readButton.setTextSize(9);
            readButton.setText(R.string.shelf_btn_download);
        }
    }
}

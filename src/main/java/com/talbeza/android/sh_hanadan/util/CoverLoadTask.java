/*
 * Runs one cover load for an item and delivers the result through the listener, taking the
 * thumbnail, custom image 1 or custom image 2 path according to coverType. Each path registers the
 * matching observer on the item's cover renderer, clears that path's unavailable flag under
 * item.coverLock, and then tries the bitmap at once. A non-null result is delivered right away and
 * the observer is removed; a null result leaves the observer to deliver it when the renderer
 * notifies. emptyBitmap, compared by identity, is reported through onBitmapLoadFailed instead of
 * onBitmapLoaded.
 */
package com.talbeza.android.sh_hanadan.util;

import android.graphics.Bitmap;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

/** カバー画像を読み込み、結果をリスナーに通知するタスクです。 */
public class CoverLoadTask implements Runnable {

    public final CoverUtils.CoverType coverType;
    public final MGOnlineContentsListItem item;
    public final CoverUtils.OnLoadBitmapListener listener;

    public CoverLoadTask(CoverUtils.CoverType coverType, MGOnlineContentsListItem item, CoverUtils.OnLoadBitmapListener listener) {
        this.coverType = coverType;
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void run() {
        // 読み込み済みでなければObserverで読み込み完了を待つ
        if (coverType == CoverUtils.CoverType.COVER) {
            // The observer is added before the read, so a cover that becomes ready after the read
            // still reaches the listener through update.
            CoverItemObserver observer = new CoverItemObserver(item, listener);
            item.getCoverRenderer().addObserver(observer);
            // Clears any earlier failure mark under coverLock before the read below.
            synchronized (item.coverLock) {
                item.thumbnailUnavailable = false;
            }
            Bitmap bitmap = item.getCachedCover();
            if (bitmap != null) {
                // Because the result is delivered here, the observer is removed first so it cannot
                // report the same item again later.
                item.getCoverRenderer().deleteObserver(observer);
                if (bitmap != CoverUtils.emptyBitmap) {
                    listener.onBitmapLoaded(item.getContentsId(), bitmap);
                } else {
                    listener.onBitmapLoadFailed(item.getContentsId());
                }
            }
        } else if (coverType == CoverUtils.CoverType.CUSTOM_IMAGE1) {
            CustomImage1Observer observer = new CustomImage1Observer(item, listener);
            item.getCoverRenderer().addObserver(observer);
            synchronized (item.coverLock) {
                MGOnlineContentsListItem.CustomImageInfo info = item.customImage;
                // Without customImage there is no mark to clear, but the load still runs.
                if (info != null) {
                    info.coverUnavailable = false;
                }
            }
            // Unlike the COVER branch, this path calls loadCoverBitmap, the same method
            // CustomImage1Observer polls on each notification.
            Bitmap bitmap = item.loadCoverBitmap();
            if (bitmap != null) {
                item.getCoverRenderer().deleteObserver(observer);
                if (bitmap != CoverUtils.emptyBitmap) {
                    listener.onBitmapLoaded(item.getContentsId(), bitmap);
                } else {
                    listener.onBitmapLoadFailed(item.getContentsId());
                }
            }
        } else {
            // Any other coverType, meaning CUSTOM_IMAGE2 or a null value, takes this preview path.
            CustomImage2Observer observer = new CustomImage2Observer(item, listener);
            item.getCoverRenderer().addObserver(observer);
            synchronized (item.coverLock) {
                MGOnlineContentsListItem.CustomImageInfo info = item.customImage;
                if (info != null) {
                    info.previewUnavailable = false;
                }
            }
            Bitmap bitmap = item.loadPreviewBitmap();
            if (bitmap != null) {
                item.getCoverRenderer().deleteObserver(observer);
                if (bitmap != CoverUtils.emptyBitmap) {
                    listener.onBitmapLoaded(item.getContentsId(), bitmap);
                } else {
                    listener.onBitmapLoadFailed(item.getContentsId());
                }
            }
        }
    }
}

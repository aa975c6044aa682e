/*
 * Declares a callback that draws a book's cover into a view, given a blurred bitmap, the book key,
 * its position and whether the shelf shows as grid or list.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.graphics.Bitmap;
import android.view.View;

import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

/** 本棚表紙画像描画 */
public interface BookshelfCoverViewRenderer {
    public static enum ViewType {
        GRID,
        LIST,
    }

    /** 本棚表紙画像描画 */
    public void renderCover(View coverImage, Bitmap blurCoverBitmap, String bookKey, ViewType viewType, int position,
                            MGPurchaseContentsManager purchaseContentsManager);
}

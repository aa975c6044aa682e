/*
 * Draws one book cover cell for the content id. The online item is looked up, then the cover
 * bitmap is set (a loading image when null) and dimmed or shown opaque. A progress bar is shown or
 * hidden, and check and tag icons are set from bits in flags. When the global shelf type is the
 * series shelf, check, tag and progress are hidden and the cover is opaque regardless of item
 * state or flags.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

public class ImplBookshelfCoverViewRenderer implements BookshelfCoverViewRenderer {

    @Override
    public void renderCover(View view, Bitmap coverImage, String contentsId, ViewType viewType, int flags, MGPurchaseContentsManager pcMgr) {
        // The cover is drawn even when the item is missing, but progress and icons are then left
        // as they were.
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        updateCoverView(view, coverImage, item);
        renderProgressBar(view, item);
        if (item == null) {
            Log.e("PUBLIS", "ImplBookCoverViewStateListener:updateIcon() item == null");
            return;
        }
        ImageView checkIcon = null;
        // Only grid cells have a check icon; in other view types it stays null and is skipped.
        if (viewType == ViewType.GRID) {
            checkIcon = (ImageView) view.findViewById(R.id.check_icon);
        }
        ImageView tagIcon = (ImageView) view.findViewById(R.id.tag_icon);
        // Bit 4 of flags makes the check icon VISIBLE (0), otherwise GONE (8): flags 6 shows it,
        // flags 3 hides it.
        int visibility = ((flags & 4) == 4 ? 1 : 0) != 0 ? 0 : 8;
        if (checkIcon != null) {
            checkIcon.setVisibility(visibility);
            checkIcon.setImageResource(R.drawable.option_shelf_chk_filled);
        }
        // Bit 2 wins over bit 1, so flags 3 shows the finish tag. With neither bit the tag goes
        // INVISIBLE (4), keeping its space, and visibility is only set when it differs.
        if (tagIcon != null && ((flags & 2) == 2 ? 1 : 0) != 0) {
            if (tagIcon.getVisibility() != 0) {
                tagIcon.setVisibility(0);
            }
            tagIcon.setImageResource(R.drawable.common_tag_finish);
        } else if (tagIcon != null && (flags & 1) == 1) {
            if (tagIcon.getVisibility() != 0) {
                tagIcon.setVisibility(0);
            }
            tagIcon.setImageResource(R.drawable.common_tag_bookmark);
        } else if (tagIcon != null && tagIcon.getVisibility() != 4) {
            tagIcon.setVisibility(4);
        }
        // The series shelf overrides the flags after they are applied.
        if (ShelfState.shelfType == Bookshelf.ShelfType.SERIES_SHELF) {
            if (checkIcon != null) {
                checkIcon.setVisibility(8);
            }
            if (tagIcon != null) {
                tagIcon.setVisibility(4);
            }
        }
    }

    public void updateCoverView(View view, Bitmap coverImage, MGOnlineContentsListItem item) {
        ImageView coverView = (ImageView) view.findViewById(R.id.cover);
        if (coverView == null) {
            Log.e("PUBLIS", "ImplBookCoverViewStateListener:updateCoverView() coverView == null");
            return;
        }
        if (coverImage == null) {
            coverView.setImageResource(R.drawable.loading);
        } else {
            coverView.setImageBitmap(coverImage);
        }
        if (item == null) {
            Log.e("PUBLIS", "ImplBookCoverViewStateListener:updateCoverView() item == null");
        } else if (item.hasStatusFlags(192) || ShelfState.shelfType == Bookshelf.ShelfType.SERIES_SHELF) {
            coverView.setAlpha(255);
        } else {
            coverView.setAlpha(120);
        }
    }

    public void renderProgressBar(View view, MGOnlineContentsListItem item) {
        if (item == null) {
            Log.e("PUBLIS", "ImplBookCoverViewStateListener:updateProgressBar() item == null");
            return;
        }
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.shelf_cover_progress_bar);
        if (progressBar == null) {
            return;
        }
        // Progress is shown only for items that are not progressive look-inside, have the given
        // status flags and are not on the series shelf; otherwise the bar is GONE.
        if (!item.isProgressiveLookinside() && item.hasStatusFlags(31) && ShelfState.shelfType != Bookshelf.ShelfType.SERIES_SHELF) {
            progressBar.setVisibility(0);
            progressBar.setProgress(item.getProgress());
        } else {
            progressBar.setVisibility(8);
        }
    }
}

/*
 * Bookshelf grid that makes itself the status listener of any BookGridAdapter it is given and
 * answers visibility queries in adapter positions. On release it walks each BookGridLineView child
 * and empties every cell: it clears the image, recycles the bitmap, detaches the click listener
 * and hides the cell.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

public class BookGridView extends BookBaseView implements BookGridStatusListener {
    /**
     * Set only when setAdapter receives a BookGridAdapter; any other adapter leaves the previous
     * value in place.
     */
    public BookGridAdapter adapter2;

    public BookGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean isPositionVisible(int position) {
        // Converts an adapter position to a list position. With one header, adapter position 0 is
        // checked as list position 1.
        position += getHeaderViewsCount();
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        return first <= position && position <= last;
    }
    
    @Override
    public int getVisibleItemCount() {
        // The difference between the last and first visible positions; positions 3 through 7 give
        // 4.
        return getLastVisiblePosition() - getFirstVisiblePosition();
    }
    
    /**
     * 現在保持しているコンテントデータをクリアするなどのクリーンアップ処理を行う
     */
    @Override
    public void releaseResources() {
        super.releaseResources();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof BookGridLineView) {
                BookGridLineView lineView = (BookGridLineView) view;
                int linearLayoutCount = lineView.contentLayout.getChildCount();
                for (int k = 0; k < linearLayoutCount; k++) {
                    View v = lineView.contentLayout.getChildAt(k);
                    BookGridLineView.BookItemView itemView = (BookGridLineView.BookItemView)v.getTag();
                    // The drawable is cleared first, so the ImageView stops drawing the bitmap
                    // that is about to be recycled.
                    itemView.coverView.setImageDrawable(null);
                    Bitmap coverBitmap = itemView.coverBitmap;
                    if (coverBitmap != null) {
                        coverBitmap.recycle();
                        // Nulling the field keeps a later release from recycling the same bitmap
                        // again.
                        itemView.coverBitmap = null;
                    }
                    itemView.setOnItemClickListener(null);
                    v.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
	
	@Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BookGridAdapter) {
            adapter2 = (BookGridAdapter)adapter;
            adapter2.statusListener = this;
        }
    } 
}

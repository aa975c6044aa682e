/*
 * Builds one row of the bookshelf grid. createItemView wraps a fixed-size BookItemView in a
 * weighted, centred LinearLayout that starts invisible and stores the item view as its tag. The
 * index-based setters find a cell in contentLayout by child index and forward data to that tag.
 * Each BookItemView inflates the cover layout, tints its cover while pressed through
 * CoverImageViewOnTouchListener, and reports a tap together with its contents id. itemWidth,
 * itemHeight and contentLayout must be set before cells are created or addressed.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

/**
 * BookGridLineView
 * GridViewの1行分の表示要素
 */
public class BookGridLineView extends LinearLayout {
    
    /**
     * Callback for a tapped cover; it receives the id bound to the cell and the BookItemView that
     * was tapped.
     */
    static public interface OnItemClickListener {
        public void onItemClick(String contentsId, View itemView);
    }
    
    /**
     * One cell: the inflated cover image and series title, plus the id, title and bitmap last
     * bound to it.
     */
    static public class BookItemView extends RelativeLayout {
        public OnItemClickListener   onItemClickListener;
        public String   contentsId;
        public String     seriesTitle;
        /**
         * Kept so BookGridView.releaseResources can recycle the bitmap; setImageResource does not
         * change it.
         */
        public Bitmap  coverBitmap;
        public final ImageView  coverView;
        public final TextView  seriesTextView;
        
        public BookItemView(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.shelf_cover_grid, this);
            coverView = (ImageView)findViewById(R.id.cover);
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on a cell with no listener or no bound id is ignored, so an unbound or
                    // released cell does nothing.
                    if (onItemClickListener != null && contentsId != null) {
                        onItemClickListener.onItemClick(contentsId, BookItemView.this);
                    }
                }
            });
            coverView.setOnTouchListener(new CoverImageViewOnTouchListener());
            ImageView checkView = (ImageView)findViewById(R.id.check_icon);
            ImageView tagView = (ImageView)findViewById(R.id.tag_icon);
            seriesTextView = (TextView)findViewById(R.id.cover_series_text);
        }
        
        public void setContentsId(String id) {
            contentsId = id;
        }
        public void setSeriesTitle(String s) {
            seriesTitle = s;
            seriesTextView.setText(s);
        }
        public void setOnItemClickListener(OnItemClickListener listener) {
            onItemClickListener = listener;
        }
        
        public void setImageBitmap(Bitmap bitmap) {
            coverBitmap = bitmap;
            coverView.setImageBitmap(bitmap);
        }
        
        public void setImageResource(int resourceId) {
            coverView.setImageResource(resourceId);
        }
    }
    
    
    static public class CoverImageViewOnTouchListener implements View.OnTouchListener {
        
        public CoverImageViewOnTouchListener() {
        }
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The cast assumes this listener is attached only to an ImageView, as BookItemView
            // does.
            ImageView imageView = (ImageView)v;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                imageView.setColorFilter(v.getContext().getResources().getColor(R.color.opacity_image_cover));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                imageView.clearColorFilter();
                break;
            }
            // Returning false leaves the event unconsumed, so the view's click handling still runs
            // and onItemClick fires after the press tint.
            return false;
        }
        
    }
    
    
    public Display display;
    public int line;
    public int columns;
    public LinearLayout  contentLayout;
    public View  searchResultNoneView;
    public float itemWidth;
    public float itemHeight;
    public float itemSpacing;
    public int seriesTextHeight = -1;
    public int lineCount = 0;
    
    public BookGridLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Each wrapper gets weight 1, so the row width is shared equally among the columns. The item
     * inside keeps the exact itemWidth by itemHeight size, truncated to int, so 120.7 becomes 120.
     */
    public final View createItemView() {
        LinearLayout itemLayout = new LinearLayout(getContext());
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params1.weight = 1;
        itemLayout.setLayoutParams(params1);
        itemLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        BookItemView itemView = new BookItemView(getContext());
        LayoutParams params2 = new LayoutParams((int)itemWidth, (int)itemHeight);
        params2.gravity = Gravity.CENTER_HORIZONTAL;
        itemView.setLayoutParams(params2);
        
        // The tag is how every index-based setter, and BookGridView.releaseResources, reach the
        // BookItemView inside the wrapper.
        itemLayout.setTag(itemView);
        itemLayout.addView(itemView);
        // A cell stays hidden until setVisible or setImageResource shows it, so empty columns at
        // the end of a row keep their space but draw nothing.
        itemLayout.setVisibility(View.INVISIBLE);
        return itemLayout;
    }
    
    /*
     *  表示するデータを設定する
     *  位置は個別に指定する
     */
    public void setContentsId(int index, String contentsId) {
        // There is no null check here, unlike setVisible: the index must be an existing child, or
        // the tag lookup throws.
        View itemLayout = contentLayout.getChildAt(index);
        BookItemView itemView = (BookItemView)itemLayout.getTag();
        itemView.setContentsId(contentsId);
    }
    
    /*
     *  表示するデータを設定する
     *  位置は個別に指定する
     */
    public void setSeriesTitle(int index, String title) {
        View itemLayout = contentLayout.getChildAt(index);
        BookItemView itemView = (BookItemView)itemLayout.getTag();
        itemView.setSeriesTitle(title);
    }
    
    /**
     * INVISIBLE rather than GONE, so a hidden cell still takes its share of the row width.
     */
    public void setVisible(int index, boolean visible) {
        View view = contentLayout.getChildAt(index);
        if (view == null) {
            return;
        }
        view.setVisibility(visible ? VISIBLE: INVISIBLE);
    }
    
    
    /**
     * An out-of-range index is ignored. Visibility is left unchanged, so callers show the cell
     * separately.
     */
    public void setImageBitmap(int index, Bitmap bitmap) {
        View view = contentLayout.getChildAt(index);
        if (view == null) {
            return;
        }
        BookItemView itemView = (BookItemView)view.getTag();
        itemView.setImageBitmap(bitmap);
    }
    
    public void setImageResource(int index, int resourceId) {
        View view = contentLayout.getChildAt(index);
        if (view == null) {
            return;
        }
        BookItemView itemView = (BookItemView)view.getTag();
        itemView.setImageResource(resourceId);
        // Unlike setImageBitmap, setting a resource image also makes the cell visible.
        view.setVisibility(View.VISIBLE);
    }
    
    public void setOnItemClickListener(int index, OnItemClickListener listener) {
        View view = contentLayout.getChildAt(index);
        BookItemView itemView = (BookItemView)view.getTag();
        itemView.setOnItemClickListener(listener);
    }
    
    public void setSearchResultNone(boolean searchResultNone) {
        // GONE takes the no-results view out of the layout entirely, rather than leaving blank
        // space.
        int visibility = searchResultNone ? View.VISIBLE: View.GONE;
        searchResultNoneView.setVisibility(visibility);
    }
    
    /**
     * Synchronized on this row view, so concurrent setLine calls are serialized.
     */
    synchronized public void setLine(int line) {
        this.line = line;
    }
}

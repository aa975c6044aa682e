/*
 * Binds volume records to VolumeListItemView grid cells and loads a cover only while its cell lies
 * fully inside the screen rectangle. When a cover leaves that rectangle, its bitmap is dropped.
 * getView fills a cell the first time a contents id passes through it. It then points the cover
 * either at an online contents item or at a URL kept in a view tag, and calls
 * updateCoverVisibility to load or unload. Every inflated cell's cover is kept in coverViews, so
 * clear() can recycle stored bitmaps and empty the images. The screen size is read once in the
 * constructor, so the Context must be an Activity.
 */
package com.talbeza.android.sh_hanadan.series;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;
import com.talbeza.android.sh_hanadan.util.CoverUtils;

import java.util.ArrayList;
import java.util.List;

public class SeriesVolumeAdapter extends ArrayAdapter<WorksInfo.VolumeData> {
    public int layoutResId;
    public LayoutInflater inflater;
    /**
     * Covers of cells created by the inflate path in getView; recycled cells are not added again.
     */
    public List<CoverImageView> coverViews;
    public final int coverWidth;
    /**
     * Every contents id passed to getView, appended on each call, so an id can appear many times;
     * getView only tests whether it is present.
     */
    public List<String> shownIds;

    // Screen bounds; only covers lying inside them are loaded
    public Rect visibleRect = null;

    public SeriesVolumeAdapter(final Context context, int layoutResId, List<WorksInfo.VolumeData> volumeList) {

        super(context, layoutResId, volumeList);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        this.coverViews = new ArrayList<CoverImageView>();
        this.shownIds = new ArrayList<String>();

        // The cast throws ClassCastException unless the adapter is built with an Activity.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        visibleRect = new Rect();
        visibleRect.set(0, 0, size.x, size.y);

        // 89dp converted to pixels
        this.coverWidth = (int) (89 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public void clear() {
        // The stored bitmap is recycled and both tags are cleared only when a bitmap was stored;
        // the drawable is emptied in every case.
        super.clear();
        for (ImageView coverView : coverViews) {
            Bitmap bitmap = (Bitmap)coverView.getTag(R.id.hadanan_image_data);
            if (bitmap != null) {
                bitmap.recycle();
                coverView.setTag(R.id.hadanan_image_data, null);
                coverView.setTag(R.id.hadanan_image_url, null);
            }
            coverView.setImageDrawable(null);
        }
        coverViews.clear();
    }

    /**
     * A view counts as visible only when visibleRect fully contains its global rectangle. For
     * example, with visibleRect 0,0,1080,1920, a cover spanning y 1800 to 2100 is treated as
     * outside. A visible view with no drawable starts a load. An outside view that still has a
     * drawable is emptied.
     */
    public static void updateCoverVisibility(CoverImageView view, Rect visibleRect, int width) {
        Rect viewRect = new Rect();

        view.getGlobalVisibleRect(viewRect);
        if (visibleRect.contains(viewRect) && view.getDrawable() == null) {
            if ( view.contentsItem != null) {
                // The loading drawable is a placeholder that the async load replaces; it also
                // makes getDrawable non-null, so later calls don't start a second load.
                view.setImageDrawable(CoverUtils.getLoadingDrawable(view.getContext()));
                view.loadBitmapAsync(false, true);
            }
            else {
                String coverURL = (String)view.getTag(R.id.hadanan_image_url);
                if (coverURL != null) {
                    // The URL tag is taken before the task runs, so repeated calls while the
                    // drawable is still null start no duplicate task for this view.
                    view.setTag(R.id.hadanan_image_url, null);
                    // The load targets coverWidth pixels, passed in by the adapter.
                    new LoadImageTask(view, width, null).execute(coverURL);
                }
            }
        }
        else if (!visibleRect.contains(viewRect) && view.getDrawable() != null) {
            Bitmap bitmap = (Bitmap)view.getTag(R.id.hadanan_image_data);
            if (bitmap != null) {
                bitmap.recycle();
                view.setTag(R.id.hadanan_image_data, null);
            }
            // Clearing both bitmap and drawable leaves getDrawable null, which is the condition
            // the loading branch checks.
            view.setImageBitmap(null);
            view.setImageDrawable(null);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final VolumeListItemView itemView;
        WorksInfo.VolumeData data = getItem(position);

        // True when this id was seen before; in that case the title, listener and cover setup
        // below is skipped and the view is returned as it is.
        boolean needDisplay = shownIds.contains(data.contentsId);
        shownIds.add(data.contentsId);
        if (convertView == null) {
            itemView = (VolumeListItemView)inflater.inflate(layoutResId, null);
            // Only freshly inflated cells are tracked, so clear() reaches each cover once.
            this.coverViews.add(itemView.coverImage);
        }
        else {
            itemView = (VolumeListItemView)convertView;
            // isOwned() の場合、無料アイコンを表示する。
            MGOnlineContentsListItem listItem = MGContentsManager.getOnlineItem(data.contentsId);
            if (listItem != null && listItem.isPurchasedFlag()) {
                itemView.freeIcon.setVisibility(RelativeLayout.VISIBLE);
            }
        }

        if (!needDisplay) {
            itemView.titleView.setText(data.title);
            itemView.titleSecondView.setText(data.title);

            ViewTreeObserver vto = itemView.titleView.getViewTreeObserver();

            // The title's line count exists only after layout, so it is read in a one-shot global
            // layout listener.
            vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        ViewTreeObserver vto = itemView.titleView.getViewTreeObserver();
                        // The listener removes itself first so it runs only once per registration.
                        vto.removeOnGlobalLayoutListener(this);

                        int lineCount = itemView.titleView.getLayout().getLineCount();
                        // A title longer than two lines is cut to one line in the first view, and
                        // the second title view is shown.
                        if (lineCount > 2) {
                            itemView.titleView.setLines(1);
                            itemView.titleSecondView.setVisibility(RelativeLayout.VISIBLE);
                        }
                    }
                }
            );

            // With an online item the cover loads through contentsItem, with animation off.
            // Otherwise the cover URL is kept in a tag for updateCoverVisibility to use.
            MGOnlineContentsListItem listItem = MGContentsManager.getOnlineItem(data.contentsId);
            if (listItem != null) {
                itemView.coverImage.setAnimationEnabled(false);
                itemView.coverImage.contentsItem = listItem;
            }
            else {
                itemView.coverImage.setTag(R.id.hadanan_image_url, data.coverUrl);
            }

            // isOwned() の場合、無料アイコンを表示する。
            if (listItem != null && listItem.isPurchasedFlag()) {
                itemView.freeIcon.setVisibility(RelativeLayout.VISIBLE);
            }

            updateCoverVisibility(itemView.coverImage, visibleRect, coverWidth);
        }

        return itemView;
    }
}

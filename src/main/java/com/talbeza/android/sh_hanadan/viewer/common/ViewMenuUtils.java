/*
 * Helpers for the reader's page slider. setSeekBarBackground picks the progress background that
 * matches the page direction. createSliderThumb renders a page label view into a bitmap and sets
 * it as the SeekBar thumb, then returns the view so callers can pass it back and skip inflating it
 * again.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;

public class ViewMenuUtils {
    static public enum PageNumberForm {
        FRACTION,
        PERCENT
    }

    public static void setSeekBarBackground(Context context, SeekBar slider, BookInfoUtils.PageDirection direction) {
        if (direction == BookInfoUtils.PageDirection.TO_LEFT) {
            slider.setProgressDrawable(context.getResources().getDrawable(R.drawable.reader_seekbar_bg_rect_toleft));
        } else {
            slider.setProgressDrawable(context.getResources().getDrawable(R.drawable.reader_seekbar_bg_rect_toright));
        }
    }

    /**
     * With the form fixed at FRACTION, curPage 12 and totalPage 80 give the label "12/80"; passing
     * -1 for both hides the thumb by making it fully transparent.
     */
    public static View createSliderThumb(Context context, int curPage, int totalPage,
                                  SeekBar slider, View thumb) {
        // タイトル表示 ページ番号 or 文字数%
        PageNumberForm form = PageNumberForm.FRACTION;
        // The drawing cache is enabled once, on inflation, because the thumb image is taken from
        // getDrawingCache below.
        if (thumb == null) {
            thumb = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.slider_thumb, null);
            thumb.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            thumb.setDrawingCacheEnabled(true);
        }
        ((TextView)thumb.findViewById(R.id.slider_thumb_text)).setText(
                (form.ordinal() == PageNumberForm.PERCENT.ordinal() ?
                        (new String(Integer.toString(curPage) + "%")) :
                            (new String(Integer.toString(curPage)
                                    + "/" + Integer.toString(totalPage))))
                                    );
        // Measuring and laying out the view after the text change lets the drawing cache capture
        // the new label.
        thumb.measure(thumb.getMeasuredWidth(), thumb.getMeasuredHeight());
        thumb.layout(0, 0, thumb.getMeasuredWidth(), thumb.getMeasuredHeight());
        thumb.invalidate();
        // densityにより変換結果の画像サイズが変わってくるため、density値に基づいたDrawableサイズにする
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
            .getMetrics(displayMetrics);

        BitmapDrawable bmpDrawable = new BitmapDrawable(thumb.getDrawingCache());
        // Matching the display density keeps the thumb bitmap at the intended size on every screen
        // density.
        bmpDrawable.setTargetDensity(displayMetrics);
        if (curPage == -1 && totalPage == -1) {
            bmpDrawable.setAlpha(0);
        } else {
            bmpDrawable.setAlpha(255);
        }
        slider.setThumb(bmpDrawable);
        slider.setThumbOffset(context.getResources().getDimensionPixelSize(R.dimen.viewer_seekbar_thumb_offset));
        // for invalidate
        slider.layout(slider.getLeft() - 1, slider.getTop(), slider.getRight(), slider.getBottom());
        slider.layout(slider.getLeft() + 1, slider.getTop(), slider.getRight(), slider.getBottom());
        return thumb;
    }
}

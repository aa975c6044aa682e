/*
 * Stacks a PreviewGallery above a DotIndicator row of radio buttons with one dot per adapter item.
 * Selecting a gallery item checks the dot whose id equals its position, and a DataSetObserver
 * registered in setAdapter adds or removes dots when the adapter's count changes. Touches on the
 * gallery are forwarded to the listener given to setOnTouchListener, which this view keeps instead
 * of attaching to itself. Detaching unregisters the observer and drops the adapter.
 */
package com.talbeza.android.sh_hanadan.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SpinnerAdapter;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.util.ViewUtil;

/**
 * プレビュー画像のギャラリーと、その下にあるインジケータを管理するViewです。
 * アダプタのデータ数に合わせてインジケータのドットを増減させます。
 */
public class PreviewView extends LinearLayout {
    public PreviewGallery gallery;
    public DotIndicator indicator = null;
    public SpinnerAdapter adapter;
    public DataSetObserver adapterObserver;
    public View.OnTouchListener touchListener;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gallery = new PreviewGallery(this.getContext());

        gallery.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false when no listener is set lets the gallery handle the touch
                // itself, so scrolling still works.
                if (touchListener == null) {
                    return false;
                } else {
                    return touchListener.onTouch(v, event);
                }
            }
        });
        gallery.setSpacing(20);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Dot ids equal adapter positions, so checking the position selects the matching
                // dot.
                indicator.check(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        gallery.setUnselectedAlpha(1.2f);

        indicator = new DotIndicator(this.getContext());

        indicator.setGravity(Gravity.CENTER);
        indicator.setBackgroundDrawable(null);
        indicator.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
        addView(gallery);
        addView(indicator);
    }

    @Override
    public void onDetachedFromWindow() {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
        }
        adapterObserver = null;
        adapter = null;
        ViewUtil.cleanUpViews(this);
        super.onDetachedFromWindow();
    }

    /**
     * アダプタを設定します。
     *
     * @param newAdapter 新しく設定するアダプタ
     */
    public void setAdapter(SpinnerAdapter newAdapter) {
        // newAdapter must not be null, since an observer is registered on it below.
        gallery.setAdapter(newAdapter);

        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
        }
        adapter = newAdapter;
        // The new observer starts with lastCount 0 and is not called on registration, so dots
        // appear only after the adapter's first data-change notification.
        indicator.removeAllViews();
        adapter.registerDataSetObserver(adapterObserver = new DataSetObserver() {
            // Number of dots this observer has created so far, compared with the adapter's count
            // on each change.
            public int lastCount = 0;

            @Override
            public void onChanged() {
                // Shrinking from 5 to 3 runs twice: each pass removes the first dot and renumbers
                // the rest from 0, leaving ids 0, 1, 2 to match the positions.
                if (lastCount > adapter.getCount()) {
                    while (lastCount > adapter.getCount()) {
                        indicator.removeViewAt(0);
                        for (int i = 0; i < indicator.getChildCount(); ++i) {
                            indicator.getChildAt(i).setId(i);
                        }
                        --lastCount;
                    }
                } else if (lastCount < adapter.getCount()) {
                    // Growing from 2 to 5 adds dots with ids 2, 3 and 4, keeping each id equal to
                    // its position.
                    for (int id = lastCount; id < adapter.getCount(); ++id) {
                    // Each new dot takes its position as its id.
                    RadioButton button = new RadioButton(indicator.getContext());
                    button.setFocusable(false);
                    button.setFocusableInTouchMode(false);
                    button.setClickable(false);
                    button.setGravity(Gravity.CENTER);
                    button.setButtonDrawable(R.drawable.dot_indicator_btn_list);
                    button.setBackgroundDrawable(null);
                    button.setPadding(0, 0, 0, 0);
                    // ドット画像の幅に余白を加えた幅で並べる
                    int width = indicator.getContext().getResources()
                            .getDrawable(R.drawable.dot_indicator_btn_list).getMinimumWidth() + 12;
                    button.setLayoutParams(new RadioGroup.LayoutParams(
                            width, ViewGroup.LayoutParams.WRAP_CONTENT));
                    button.setId(id);
                    indicator.addView(button);
                    }
                    // After new dots are added, the dot for the gallery's current selection is
                    // checked again.
                    indicator.check(gallery.getSelectedItemPosition());
                }
                lastCount = adapter.getCount();
            }
        });
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener touchListener) {
        // Stored instead of attached, so it only receives the touches that the gallery's own
        // listener forwards.
        this.touchListener = touchListener;
    }

    /**
     * 指定位置にある項目を選択状態にします。
     *
     * @param position 選択させたい項目の位置。
     */
    public void setSelection(int position) {
        gallery.setSelection(position);
    }

    /**
     * フリング時の速度を一定にするGalleryです。
     */
    public static class PreviewGallery extends Gallery {
        /**
         * このオブジェクトを構築します。
         *
         * @param context このオブジェクトがアタッチされているコンテキスト
         */
        public PreviewGallery(Context context) {
            super(context);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only the sign of velocityX is kept: a fling at -3000 becomes -900 and one at 250
            // becomes 900, so every fling travels at the same speed; a velocity of exactly 0
            // counts as 900.
            return super.onFling(e1, e2, velocityX < 0 ? -900.0f : 900.0f, velocityY);
        }
    }

    public static class DotIndicator extends RadioGroup {
        /**
         * このオブジェクトを生成します。
         *
         * @param context このオブジェクトがアタッチされているコンテキスト
         */
        public DotIndicator(Context context) {
            super(context);
            // Dots cannot take focus or clicks, so the checked dot changes only through selection
            // in the gallery.
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
            setOrientation(HORIZONTAL);
        }
    }
}

/*
 * Implements a looping, horizontally scrolling tab strip. setTabs lays out three copies of the tab
 * names, and only the middle copy gets ids 1000+index. onScrollChanged jumps the scroll position
 * by one copy's width near either end, so the strip seems endless. resizeTabs spreads spare width
 * as margins once sizes are known, and selectTab starts an AnimeManager animation that centres the
 * chosen tab. Touches go to a GestureDetector: drags scroll through posted runnables, flings start
 * a decaying scroll, and a down event stops any animation, with each animation step posted on the
 * view's handler.
 */
package com.talbeza.android.sh_hanadan.pagerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

import java.util.ArrayList;
import java.util.List;

public class PagerTabView extends HorizontalScrollView {

    public interface OnSelectListener {
        public void onSelect(int index);
    }

    public static final int s_defaultIndex = 0;

    public final int mTextSize;
    public final int mTabPaddingLeft;
    public final int mTabPaddingRight;
    public final int mTabPaddingTop;
    public final int mTabPaddingBottom;

    /**
     * Indexes here are the ones stored in mSelectedIndex and passed to OnSelectListener; selection
     * uses indexOf, so a duplicated name always resolves to its first index.
     */
    public final List<String> mTabs = new ArrayList<String>();
    public int mSelectedIndex = -1;
    public final LinearLayout mLayout;
    public final GestureDetector mGestureDetector;
    public final AnimeManager mAnimeManager = new AnimeManager();
    public OnSelectListener mOnSelectListener = null;

    /**
     * Notifies only when selectTab reports a changed index, so tapping the current tab scrolls but
     * does not fire onSelect again.
     */
    public final View.OnClickListener OnTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (selectTab(view, true)) {
                if (mOnSelectListener != null) {
                    mOnSelectListener.onSelect(mSelectedIndex);
                }
            }
        }
    };

    public final TextView createTabView(String tabName) {
        TextView view = new TextView(this.getContext());
        view.setText(tabName);
        // Padding and size come from the styled attributes read in the constructor; the size is in
        // pixels because getDimensionPixelSize already converted it.
        view.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
        view.setOnClickListener(OnTabClickListener);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        view.setTextColor(getResources().getColorStateList(R.drawable.main_flick_scroll_loopable_tab_text));
        view.setBackgroundResource(R.drawable.main_flick_scroll_loopable_tab_bg);
        return view;
    }

    /**
     * mLayoutの子viewをタブ名に応じて作成しなおす
     * 中央の子view (=TextView)はidに1000+mTabsのindexを保持する
     */
    public void setTabs(List<String> tabs) {
        // For tabs A,B,C the layout ends up with nine children: A B C, then A(1000) B(1001)
        // C(1002), then A B C.
        mLayout.removeAllViews();
        mTabs.clear();
        mTabs.addAll(tabs);

        // 前方に追加するviewはループスクロール用
        for (String str : mTabs) {
            View view = createTabView(str);
            mLayout.addView(view);
        }
        // 以降mTabsに対応したviewを追加する
        for (int i = 0; i < mTabs.size(); i++) {
            TextView tab = createTabView(mTabs.get(i));
            tab.setId(1000 + i);
            mLayout.addView(tab);
        }
        // 後方に追加するviewはループスクロール用
        for (String str : mTabs) {
            View view = createTabView(str);
            mLayout.addView(view);
        }
    }

    /**
     * タブのサイズを微調整する
     * mLayoutの必要幅がwindowの幅と合わない場合は、windowの幅に合わせるようにmargin値をつける
     */
    public void resizeTabs() {
        if (getWidth() == 0) {
            // window側のwidthがまだ計算できていないのであれば何もしない
            return;
        }

        // Added on top of the computed share. count is nonzero here, because a positive
        // layoutWidth needs at least one tab.
        final int Margin = 10;
        final int count = mTabs.size();
        int layoutWidth = 0;
        for (int i = 0; i < count; i++) {
            View view = mLayout.findViewById(1000 + i);
            if (view == null) {
                //ありえない（viewを作成しているためnullになる訳がない）はずだが。。。
                Log.e("PUBLIS", "PagerTabView:resizing() view with id :" + i + " is not found");
                continue;
            }
            // Only middle-copy views are summed, so layoutWidth is the width of one copy.
            layoutWidth += view.getMeasuredWidth();
        }
        if (layoutWidth == 0) {
            // viewのサイズが取得できていないのであれば何もしない
            return;
        }

        if (getWidth() > layoutWidth) {
            // 余っているwindow幅をviewの個数でわったものをMarginとして各viewに設定する
            int margin = (((getWidth() - layoutWidth) / count) - 1) / 2; // 負にならないよう気を付ける; divide by 0は避けられている
            margin += Margin;
            for (int i = 0; i < mLayout.getChildCount(); i++) {
                View view = mLayout.getChildAt(i);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
                lp.setMargins(margin, 0, margin, 0);
                view.setLayoutParams(lp);
            }
        }

        // Margins move the selected tab, so it is centred again. With instant false the division
        // is 1, so the first animation tick scrolls the whole distance.
        if (mSelectedIndex != -1 && 0 <= mSelectedIndex && mSelectedIndex < count) {
            // 選択状態がすでに設定済なら、そのviewを再選択する
            selectTab(mLayout.findViewById(1000 + mSelectedIndex), false);
        }
    }

    /**
     * 指定のviewをtabとして選択状態にする
     */
    public final boolean selectTab(View tab, boolean instant) {
        if (tab == null) {
            Log.e("PUBLIS", "PagerTabView:setSelected() view is null");
            return false;
        }
        // The index is found by matching text, so a loop copy selects the same index as its middle
        // counterpart; a non-TextView gives -1, yet the strip still scrolls to it.
        int newIndex = -1;
        if (!(tab instanceof TextView)) {
            Log.e("PUBLIS", "PagerTabView:getTabViewIndex() view is not TextView");
        } else {
            String name = ((TextView) tab).getText().toString();
            newIndex= mTabs.indexOf(name);
        }
        boolean isChanged = mSelectedIndex != newIndex;
        mSelectedIndex = newIndex;

        int tabLeft = tab.getLeft();
        // Example: tab left 1200, tab width 100, strip width 600 gives 1200 + 50 - 300 = 950.
        int toScroll = tabLeft + tab.getWidth() / 2 - getWidth() / 2; // タブ中央が画面中央に来るスクロール位置
        // With no handler no scroll happens, but mSelectedIndex is still updated and the change is
        // still reported.
        if (getHandler() != null) {
            AnimeManager manager = mAnimeManager;
            manager.mState = 2;
            manager.mInstant = instant;
            // Relative to the current offset, because the runnable applies the distance with
            // scrollBy.
            manager.mTotalDistance = toScroll - computeHorizontalScrollOffset();
            manager.mRemainingDistance = manager.mTotalDistance;

            // State 2 replaces any fling in progress, because the runnable reads mState on every
            // tick.
            getHandler().postDelayed(manager.animationRunnable, 50);
        }
        return isChanged;
    }

    //---------------------------------------------------------------------------------------------
    public PagerTabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerTabView);
        // These defaults are raw pixel values, used when the attribute is absent.
        mTextSize = a.getDimensionPixelSize(R.styleable.PagerTabView_tab_tv_txtsize, 9);
        mTabPaddingLeft = a.getDimensionPixelSize(R.styleable.PagerTabView_tab_tv_pdgleft, 20);
        mTabPaddingRight = a.getDimensionPixelSize(R.styleable.PagerTabView_tab_tv_pdgright, 20);
        mTabPaddingTop = a.getDimensionPixelSize(R.styleable.PagerTabView_tab_tv_pdgtop, 1);
        mTabPaddingBottom = a.getDimensionPixelSize(R.styleable.PagerTabView_tab_tv_pdgbottom, 1);
        a.recycle();

        this.setHorizontalScrollBarEnabled(false);
        mGestureDetector = new GestureDetector(context, mGestureListener);

        mLayout = new InnerLayout(getContext());
        addView(mLayout);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // なにかの操作によって画面が左右に移動すると、タブが画面からあふれる（もしくは画面外に行く）することがある
        // 余裕がある間は何もしないが、端に寄ってしまったら中央付近まで（見た目は変わらないように）移動させる
        final int endStop = mLayout.getWidth() / 3;
        final int startStop = endStop - getWidth();

        // 端についたらスクロール位置を中央付近に移動
        if (l > endStop * 2) {
            scrollTo(l - endStop, 0);
        } else if (l < startStop) {
            scrollTo(l + endStop, 0);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeTabs();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        resizeTabs();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Calls onDown directly at the start of every gesture, including taps that children
        // handle, so any running animation stops.
        if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            mGestureListener.onDown(motionEvent);
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always consumes the event and never calls the superclass, so all scrolling comes from
        // the gesture listener.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    //---------------------------------------------------------------------------------------------
    public class InnerLayout extends LinearLayout {
        public InnerLayout(Context context) {
            super(context);
            super.setOrientation(LinearLayout.HORIZONTAL);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // サイズ変更時にresizeTabs()を実行し、100ms後にもう一度実行する
            resizeTabs();
            // Runs resizeTabs a second time 100 ms after the size change, as well as the immediate
            // call.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resizeTabs();
                }
            }, 100);
        }
    }

    //---------------------------------------------------------------------------------------------
    public class AnimeManager {
        /**
         * The animation runnable acts only in states 1 and 2; any other value ends its chain of
         * posts on the next tick.
         */
        public int mState = 0; // 0: stop 1: fling 2:pageMove
        public float mVelocity = 0;

        public int mTotalDistance = 0;
        public int mRemainingDistance = 0;

        public boolean mInstant;

        /**
         * Below 0.9 nothing changes, so the highlight switches near the end of the move. Every
         * child whose text matches is selected, so all three copies of the name are highlighted.
         */
        public final void refreshSelected(float progressRate) {
            if (progressRate > 0.9f) {
                // 90%以上進んだタブを選択状態にする
                if (mSelectedIndex < 0 || mSelectedIndex >= mTabs.size()) {
                    Log.e("PUBLIS", "PagerTabView:refreshSelected() mSelectedIndex is invalid : " + mSelectedIndex);
                    return;
                }
                String newSelectName = mTabs.get(mSelectedIndex);
                for (int i = 0; i < mLayout.getChildCount(); i++) {
                    View lodTabView = mLayout.getChildAt(i);
                    if (!(lodTabView instanceof TextView)) { // この時点で失敗したらおかしい
                        Log.e("PUBLIS", "PagerTabView:refreshSelected() non-textview is added to mLayout");
                        continue;
                    }

                    TextView oldTabView = (TextView) lodTabView;
                    boolean select = newSelectName.equals(oldTabView.getText().toString());
                    oldTabView.setSelected(select);
                }
            }
        }

        public final Runnable animationRunnable = new Runnable() {
            @Override
            public void run() {
                if (getHandler() == null) {
                    return;
                }
                AnimeManager manager = AnimeManager.this;

                if (mState == 1) { // fling中
                    // Each tick scrolls by the velocity and keeps 95% of it, e.g. 20, 19, 18.05
                    // px; it stops once the magnitude is 1 or less.
                    if (Math.abs(mVelocity) > 1.0f) {
                        scrollBy((int) mVelocity, 0);
                        mVelocity *= 0.95f;
                        getHandler().postDelayed(this, 50);
                    } else {
                        manager.refreshSelected(1);
                        manager.mState = 0;
                    }
                } else if (mState == 2) { //　ページ移動中
                    // Instant mode moves a quarter of the remainder each tick (400 gives steps of
                    // 100, 75, 56), and the move ends once a step is 1 px or smaller.
                    int division = manager.mInstant ? 4 : 1;
                    int moveDistance = mRemainingDistance / division;
                    if (Math.abs(moveDistance) > 1.0f) {
                        scrollBy(moveDistance, 0);
                        mRemainingDistance -= moveDistance;

                        getHandler().postDelayed(this, 50);

                        // mTotalDistance is nonzero here, because a zero total leaves moveDistance
                        // 0 and takes the else branch. Example: 300 left of 400 gives 0.25.
                        float progressRate = 1.0f - (mRemainingDistance / (float) mTotalDistance);
                        manager.refreshSelected(progressRate);
                    } else {
                        manager.refreshSelected(1);
                        manager.mState = 0;
                    }
                }
            }
        };
    }

    public GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Any nonzero state is reset to 0, so the next tick of animationRunnable does nothing
            // and ends a fling or page move.
            mAnimeManager.mState = 0;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            final int doScroll = (int) distanceX;
            // スクロールはHandler経由で遅延実行する
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollBy(doScroll, 0);
                    // 画面幅から飛び出た場合のスクロール移動はonScrollChanged()で処理
                }
            }, 1);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            AnimeManager manager = mAnimeManager;
            // Example: velocityX -2000 (a fling to the left) gives a scroll of 20 px per tick.
            float velocity = -velocityX / 100;

            if (getHandler() == null) {
                return false;
            }
            manager.mState = 1;
            manager.mVelocity = velocity;
            getHandler().postDelayed(manager.animationRunnable, 50);
            return false;
        }
    };
}

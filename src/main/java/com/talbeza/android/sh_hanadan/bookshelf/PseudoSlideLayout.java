/*
 * Lets the user drag the bookshelf sideways to preview a neighbouring shelf, using
 * DummyBookshelfView, which only draws a header and coloured rows. On a horizontal drag, slide()
 * picks a side. layoutShelves() then widens the holder to two screens plus a margin and inserts
 * the dummy before or after the real shelf. moveShelf() follows the finger by changing the
 * holder's left padding and setting the right padding to its negative. On release a SlideAnimation
 * eases the padding to the revealed or original position, and its end listener removes the dummy,
 * restores widths, reports to the SlideAnimationListener and shows the scroll indicator.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_hanadan.R;

/**
 * 左右スクロールを実現する為のバーチャルな本棚を管理するレイアウトクラス
 */
public class PseudoSlideLayout extends FrameLayout {

    /**
     * Both callbacks receive the finger's total travel since ACTION_DOWN and are made only for a
     * committed slide: onSlideStart as the animation begins, onSlideSettled after the dummy has
     * been removed.
     */
    public static interface SlideAnimationListener {
        public void onSlideStart(float finish);
        public void onSlideSettled(float finish);
    }

    /**
     * Fired at most once per SlideAnimation, from a Handler post made on its final frame.
     */
    public static interface CustomAnimationListener {
        public void onSlideAnimationEnd();
    }

    public static class SlideStartAnimationListener implements Animation.AnimationListener {
        private final PseudoSlideLayout layout;
        private final boolean slideIn;
        private final float startPosition;

        /**
         * Here slideIn means the release committed the slide; it is not the SlideAnimation flag of
         * the same name.
         */
        public SlideStartAnimationListener(PseudoSlideLayout layout, boolean slideIn, float startPosition) {
            this.layout = layout;
            this.slideIn = slideIn;
            this.startPosition = startPosition;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // A snap-back after an uncommitted drag is not reported.
            if (layout.slideAnimationListener != null && slideIn == true) {
                layout.slideAnimationListener.onSlideStart(startPosition);
            }
        }
        @Override
        public void onAnimationEnd(Animation animation) {
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public static class SlideEndAnimationListener implements CustomAnimationListener {
        private final PseudoSlideLayout layout;
        private final boolean slideIn;
        private final float settlePosition;

        /**
         * Undoes layoutShelves() once the animation is done, so the next drag starts from a single
         * full-width shelf.
         */
        public SlideEndAnimationListener(PseudoSlideLayout layout, boolean slideIn, float settlePosition) {
            this.layout = layout;
            this.slideIn = slideIn;
            this.settlePosition = settlePosition;
        }

        @Override
        public void onSlideAnimationEnd() {
            // アニメーションが終了したのでダミーを消す。
            layout.shelfHolder.removeView(layout.dummyBookshelfView);
            // Zeroed so the next layoutShelves() and moveShelf() measure from an empty offset.
            layout.shelfOffset = 0;

            layout.shelfHolder.setPadding(0, 0, 0, 0);
            // The holder was widened to two screens plus a margin for the slide; it goes back to
            // filling this layout.
            FrameLayout.LayoutParams holderFLParams = (FrameLayout.LayoutParams)layout.shelfHolder.getLayoutParams();
            holderFLParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.shelfHolder.setLayoutParams(holderFLParams);

            // With the dummy gone, index 0 is the real shelf whether the dummy sat at index 0
            // (LEFT) or 1 (RIGHT).
            View visibleView = layout.shelfHolder.getChildAt(0);
            LinearLayout.LayoutParams shelfLLParams = (LinearLayout.LayoutParams)visibleView.getLayoutParams();
            shelfLLParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            visibleView.setLayoutParams(shelfLLParams);

            // Only a committed slide is reported; an uncommitted one just snaps back.
            if (layout.slideAnimationListener != null && slideIn == true) {
                layout.slideAnimationListener.onSlideSettled(settlePosition);
            }
            // Cleared after the listener has run, so isSliding stays true through onSlideSettled.
            layout.isSliding = false;
            layout.showScrollIndicator();
        }
    }

    /**
     * Moves the layout itself by changing the target's padding each frame instead of transforming
     * the drawn pixels. With slideIn true the left padding runs from its start value to
     * -slideDistance; otherwise it shrinks linearly to 0.
     */
    public class SlideAnimation extends Animation {
        // アニメーションを適用するview
        public final View targetView;
        // アニメーション開始時点でのslide幅
        public final int startPadding;
        // true=ダミーがアンカーになるslide
        // false=本棚がアンカーになるslide
        public final boolean slideIn;
        // アニメーション終了時のslide幅
        public int slideDistance;
        // アニメーション終了を通知するリスナー
        public CustomAnimationListener endListener;

        /**
         * @param slideDistance ダミーの表示幅
         */
        public SlideAnimation(View targetView, boolean slideIn, int slideDistance) {
            this.targetView = targetView;
            // Captured once, so the holder's padding must already reflect the drag when this is
            // constructed.
            this.startPadding = targetView.getPaddingLeft();
            this.slideIn = slideIn;
            // When slideIn is false slideDistance keeps its default 0, and applyTransformation
            // does not read it.
            if (slideIn) {
                this.slideDistance = -slideDistance;
            }
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            int padding;
            if (slideIn == true) {
                // Linear from startPadding to slideDistance: with startPadding -800 and
                // slideDistance -1100, t=0.5 gives -300*0.5-800 = -950.
                padding = (int)((slideDistance - startPadding) * interpolatedTime + startPadding);
            } else {
                // For example startPadding -800 at t=0.25 gives -600, reaching 0 at t=1.
                padding = (int)((1.0F - interpolatedTime) * startPadding);
            }
            // Right padding mirrors the left so the total horizontal padding stays zero and the
            // children are shifted without being resized.
            targetView.setPadding(padding, 0, -padding, 0);
            // The end callback is posted to run after this frame; nulling endListener keeps it
            // from firing twice if the final value is applied again.
            if (interpolatedTime == 1) {
                // 描画終了後にリスナーを呼び出す
                new Handler().post(new Runnable(){
                    @Override
                    public void run() {
                        if (endListener != null) {
                            endListener.onSlideAnimationEnd();
                            endListener = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * ビューの全幅(MATCH_PARENT)
     */
    public int viewWidth;
    /**
     * スクロールと判定されるタッチの最小移動量
     */
    public final int touchSlop;
    /**
     * スライドアニメーション用のリスナー
     */
    public SlideAnimationListener slideAnimationListener;

    /**
     * 表示中のダミーの位置を表す
     */
    public static enum HorizontalSpaceState {DORMANT, LEFT, RIGHT}
    /** スライドする本棚とタブのコンテナ */
    public LinearLayout shelfHolder;
    /** スライドが動作しているかどうかのフラグ */
    public boolean isSliding;
    /**
     * 現在表示しているインスタンスのshelfHolderのx座標上のpadding相当値(オフセット量)
     */
    public int shelfOffset;
    /**
     * スライドしたダミーが挿入されている場所、及びダミーの種類を表す
     */
    public HorizontalSpaceState spaceState = HorizontalSpaceState.DORMANT;

    /** ダミーの本棚 */
    public final DummyBookshelfView dummyBookshelfView;
    /**
     * 左スクロールの場合のダミーの本棚のタイプ
     */
    public Bookshelf.ShelfType leftShelfType = Bookshelf.ShelfType.NONE;
    /**
     * 右スクロールの場合のダミーの本棚のタイプ
     */
    public Bookshelf.ShelfType rightShelfType = Bookshelf.ShelfType.NONE;
    // スクロールインジケータをフェードアウトさせるハンドラ
    public final Handler indicatorHandler = new Handler() {
        // Message 0 fades the indicator from opaque to transparent over animationDuration and then
        // sets it GONE; showScrollIndicator schedules this message and setScrollIndicatorInvisible
        // removes it.
        public void handleMessage(Message message) {
            switch (message.what) {
            case 0:
                AlphaAnimation animation = new AlphaAnimation(1, 0);
                animation.setDuration(animationDuration);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scrollIndicator.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                scrollIndicator.startAnimation(animation);
                break;
            }
        }
    };
    /** スクロールで表示される凡例バーインジケータのview */
    public View scrollIndicator;
    /** スクロールの始点の位置 */
    public float touchDownX;
    /** スクロール開始位置のオフセット量 */
    public float dragStartX;
    // スクロール用のタッチオブジェクトの直前のx座標
    public float touchX;

    /** 凡例バーインジケータのフェードアウト時間 */
    public static final int animationDuration =
            ViewConfiguration.getScrollBarFadeDuration() * 2;

    /**
     * コンストラクタ
     */
    public PseudoSlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Scaled for screen density; slide() compares horizontal travel against it before a drag
        // counts as a slide.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Created once and reused for every slide, being added to and removed from shelfHolder
        // each time.
        dummyBookshelfView = new DummyBookshelfView(getContext());
    }

    /**
     * ダミーの本棚の表示モードを切り替える
     */
    public void setViewMode(ViewMode viewMode) {
        // Only the dummy is switched; applyViewMode ignores a repeat of the current mode.
        dummyBookshelfView.applyViewMode(viewMode);
    }

    /**
     * コンテンツ表示ボタンが選択されていた時はアイコンの色を変更する
     */
    public void setContentViewMode(boolean selected) {
        // Only the background changes; DummyBookshelfView's constructor sets this button GONE and
        // nothing here shows it.
        if (selected) {
            dummyBookshelfView.contentViewButton.setBackgroundResource(R.drawable.offline_content_view_on);
        } else {
            dummyBookshelfView.contentViewButton.setBackgroundResource(R.drawable.offline_content_view_off);
        }
    }

    public void setSlideAnimationListener(SlideAnimationListener animationListener) {
        this.slideAnimationListener = animationListener;
    }

    /**
     * このViewをタッチした場合のイベント処理
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While a dummy is in place every event is intercepted, so taps in the shelf cannot fire
        // mid-drag; slide() resets spaceState to DORMANT on release, which ends this.
        if (spaceState != HorizontalSpaceState.DORMANT) {
            // ダミー表示中は子要素にタッチを渡さない
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setCloudBtnVisibility(int visibility){
        dummyBookshelfView.cloudButtonLayout.setVisibility(visibility);
    }

    /**
     * Slide中のxの位置を求めダミーの表示を更新する。
     */
    public final void moveShelf(float startPosition) {
        // Looked up lazily because the child views exist only after inflation, not when the
        // constructor runs.
        if (shelfHolder == null) {
            shelfHolder = (LinearLayout)findViewById(R.id.shelf_holder);
        }
        int presentPadding = shelfHolder.getPaddingLeft();

        // dragStartX holds the x of the previous handled event, so moveX is the delta since then
        // and the padding accumulates event by event.
        int moveX = (int)(startPosition - dragStartX);
        int padding = presentPadding + moveX;

        switch (spaceState) {
        case DORMANT:
            break;
        // Here shelfOffset is -fullOffset, with the dummy hidden to the left; dragging right
        // raises the padding to reveal it. With width 1080 and margin 20, shelfOffset is -1100, a
        // 300px drag gives -800, and the cap is -1100+540 = -560.
        case LEFT:
            // Dragging back past the hidden position removes the dummy and returns to DORMANT;
            // touchX is reset so another touchSlop of travel, in either direction, is needed to
            // start again.
            if (padding < shelfOffset) {
                // 限度を超えてスライドしようとする場合
                spaceState = HorizontalSpaceState.DORMANT;
                touchX = startPosition;
                shelfHolder.removeView(dummyBookshelfView);
                shelfOffset = padding = 0;
            } else if (shelfOffset + (viewWidth / 2) < padding) {
                // ダミーの表示幅を画面幅の半分までに制限する
                padding = shelfOffset + (viewWidth / 2);
            }
            shelfHolder.setPadding(padding, 0 , -padding ,0);
            break;
        // Mirror of LEFT: shelfOffset is 0 and dragging left makes the padding negative. Any
        // positive padding collapses the slide, and the cap is -viewWidth/2, e.g. -540 for a width
        // of 1080.
        case RIGHT:
            if (shelfOffset < padding) {
                spaceState = HorizontalSpaceState.DORMANT;
                touchX = startPosition;
                shelfHolder.removeView(dummyBookshelfView);
                shelfOffset = padding = 0;
            } else if (padding < shelfOffset - (viewWidth / 2)) {
                padding = shelfOffset - (viewWidth / 2);
            }
            shelfHolder.setPadding(padding, 0 , -padding ,0);
            break;
        }
    }

    /**
     * 本棚の左右スライドのタッチ処理(ShelfActivity#dispatchTouchEventから渡される)。
     * touchSlopを超えて横に動いた方向の反対側にダミーを置き、指に合わせて動かす。
     * 指を離した時にcanSlideならダミーの本棚へ、そうでなければ元の本棚へアニメーションで戻す。
     */
    public final void slide(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
        // touchDownX stays fixed for the whole gesture to measure total travel; touchX only marks
        // where the slop is measured from.
        case MotionEvent.ACTION_DOWN:
            touchDownX = x;
            touchX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            if (spaceState == HorizontalSpaceState.DORMANT) {
                float distance = x - touchX;
                // Small moves never start a slide, and neither does any move when there is one
                // shelf or none.
                if (Math.abs(distance) <= touchSlop || BookshelfDB.getInstance().getShelves().size() <= 1) {
                    break;
                }
                // 右へ動かした場合は左側の本棚、左へ動かした場合は右側の本棚をダミーで見せる
                spaceState = (distance > 0) ? HorizontalSpaceState.LEFT : HorizontalSpaceState.RIGHT;
                // Must follow the spaceState assignment because layoutShelves reads it to choose
                // the dummy's side. Setting dragStartX here means the slop distance already
                // travelled is not applied to the padding.
                layoutShelves();
                dragStartX = x;
                break;
            }
            moveShelf(x);
            dragStartX = x;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (spaceState == HorizontalSpaceState.DORMANT) {
                break;
            }
            // A cancel always snaps back; only a lift that passes canSlide commits.
            boolean slideIn = (event.getActionMasked() == MotionEvent.ACTION_UP) && canSlide(x);
            // The padding change that shifts the holder by exactly one shelf width plus the gap
            // between shelves.
            int fullOffset = viewWidth + getContext().getResources().getDimensionPixelSize(R.dimen.shelf_margin);
            // LEFTのダミーはpadding 0で、RIGHTのダミーはpadding -fullOffsetで全体が見える
            boolean toZero = (spaceState == HorizontalSpaceState.LEFT) == slideIn;
            SlideAnimation animation = new SlideAnimation(shelfHolder, !toZero, fullOffset);
            // Both listeners receive the total travel x - touchDownX.
            animation.endListener = new SlideEndAnimationListener(this, slideIn, x - touchDownX);
            animation.setAnimationListener(new SlideStartAnimationListener(this, slideIn, x - touchDownX));
            animation.setDuration(animationDuration);
            // Cleared before the animation so interception stops and a new gesture must cross
            // touchSlop again; isSliding stays true until SlideEndAnimationListener runs.
            spaceState = HorizontalSpaceState.DORMANT;
            isSliding = true;
            setScrollIndicatorInvisible();
            shelfHolder.startAnimation(animation);
            break;
        default:
            break;
        }
    }

    /**
     * 現在のタッチの位置からスクロールされるかどうかを判定する
     */
    public final boolean canSlide(float presentTouchX) {
        // spaceWidth is how much of the dummy is revealed: the current left padding minus the
        // padding at which it is hidden. The slide commits only if that is non-zero and at least
        // coverWidthMax, total travel since ACTION_DOWN is at most coverHeightMax, and more than
        // one shelf exists.
        float spaceWidth = shelfHolder.getPaddingLeft() - shelfOffset;
        float distance = presentTouchX - touchDownX;
        return spaceWidth != 0 
                && ShelfConfig.coverWidthMax <= Math.abs(spaceWidth) 
                && Math.abs(distance) <= ShelfConfig.coverHeightMax
                && 1 < BookshelfDB.getInstance().getShelves().size();
    }

    /**
     * ダミーの本棚を本棚の左右どちらかに配置し直し、各本棚の幅を設定する
     */
    public final void layoutShelves() {
        // Refreshed at every slide start; moveShelf and slide use this value afterwards.
        viewWidth = getWidth();
        if (shelfHolder == null) {
            shelfHolder = (LinearLayout)findViewById(R.id.shelf_holder);
        }
        int marginWidth = getContext().getResources().getDimensionPixelSize(R.dimen.shelf_margin);
        FrameLayout.LayoutParams holderFLParams = (FrameLayout.LayoutParams)shelfHolder.getLayoutParams();
        // Wide enough for the real shelf and the dummy side by side with the margin between, e.g.
        // 1080*2+20 = 2180.
        holderFLParams.width = (viewWidth*2) + marginWidth;
        shelfHolder.setLayoutParams(holderFLParams);

        // Removing first keeps the dummy from being added twice; addView throws
        // IllegalStateException for a view that already has a parent.
        shelfHolder.removeView(dummyBookshelfView);
        int shelfCnt = BookshelfDB.getInstance().getShelves().size();
        // With one shelf or none the dummy still takes up space but draws nothing.
        if (1 < shelfCnt) {
            dummyBookshelfView.setVisibility(View.VISIBLE);
        } else {
            dummyBookshelfView.setVisibility(View.INVISIBLE);
        }

        // Any state other than LEFT, DORMANT included, takes the right-hand branch.
        if (spaceState == HorizontalSpaceState.LEFT) {
            // 左スクロールの場合はダミーを左側に置く。
            shelfHolder.addView(dummyBookshelfView,0);
            dummyBookshelfView.fillShelfGrid(leftShelfType);
            LinearLayout.LayoutParams shelfLLParams = (LinearLayout.LayoutParams)dummyBookshelfView.getLayoutParams();
            shelfLLParams.setMargins(0, 0, marginWidth, 0);
            // Negative left padding pushes the dummy and its margin past the left edge so the real
            // shelf stays in view; the right padding balances it.
            shelfOffset = - viewWidth - marginWidth;
            shelfHolder.setPadding(shelfOffset, 0, viewWidth + marginWidth, 0);
        } else {
            // 右スクロールの場合はダミーを右側に置く
            shelfHolder.addView(dummyBookshelfView,1);
            dummyBookshelfView.fillShelfGrid(rightShelfType);
            LinearLayout.LayoutParams shelfLLParams = (LinearLayout.LayoutParams)dummyBookshelfView.getLayoutParams();
            shelfLLParams.setMargins(marginWidth, 0, 0, 0);
            shelfOffset = 0;
            shelfHolder.setPadding(0, 0, 0, 0);
        }

        // 子viewの幅を画面幅に揃える
        int childCount = shelfHolder.getChildCount();
        // Every child, dummy included, is set to exactly one view width, so a padding change of
        // fullOffset moves by one shelf.
        for (int i = 0; i < childCount; i++) {
            View view = shelfHolder.getChildAt(i);
            LinearLayout.LayoutParams shelfLLParams = (LinearLayout.LayoutParams)view.getLayoutParams();
            shelfLLParams.width = viewWidth;
            view.setLayoutParams(shelfLLParams);
        }
    }


    /**
     * scrollIndicatorを表示し、一定時間後に消す。
     */
    public void showScrollIndicator() {
        // Lazy lookup for the same reason as shelfHolder.
        if (scrollIndicator == null) {
            scrollIndicator = (View)findViewById(R.id.shelf_scroll_indicator);
        }
        // With exactly one shelf the indicator is hidden and any pending fade is dropped.
        if (1 == BookshelfDB.getInstance().getShelves().size()) {
            indicatorHandler.removeMessages(0);
            scrollIndicator.setVisibility(View.GONE);
            return;
        }

        // Stops a running fade before the indicator is made visible again.
        scrollIndicator.clearAnimation();
        scrollIndicator.setVisibility(View.VISIBLE);

        // Dropping the pending message first restarts the 10-second timer, so repeated calls leave
        // one fade pending.
        indicatorHandler.removeMessages(0);
        indicatorHandler.sendMessageDelayed(indicatorHandler.obtainMessage(0), 10000L);
    }

    /**
     * scrollIndicatorの表示を消す。
     */
    public void setScrollIndicatorInvisible() {
        // Nothing to hide if showScrollIndicator has never looked the view up.
        if (scrollIndicator == null) {
            return;
        }
        indicatorHandler.removeMessages(0);
        scrollIndicator.setVisibility(View.GONE);
    }

    public void setLeftShelfType(Bookshelf.ShelfType leftShelfType) {
        this.leftShelfType = leftShelfType;
    }

    public void setRightShelfType(Bookshelf.ShelfType rightShelfType) {
        this.rightShelfType = rightShelfType;
    }

    public void setSearchString(String searchString) {
        // Stored only; the search field shows it at the next fillShelfGrid.
        dummyBookshelfView.searchString = searchString;
    }

    public enum ViewMode { GRID, LIST };

    /**
     * A vertical imitation of a shelf: a toolbar header inflated from a layout resource, a grid
     * container filled with coloured rows and a list container, with one container visible at a
     * time.
     */
    public class DummyBookshelfView extends LinearLayout {

        public final int headerPadding;
        public final EditText searchField;
        public final Button listButton;
        public final Button contentViewButton;
        public final View cloudButtonLayout;
        public final LinearLayout gridContainer;
        public final LinearLayout listContainer;
        public ViewMode viewMode;
        public String searchString;
        public int cellHeight;
        public int rowCount;

        public DummyBookshelfView(Context context) {
            super(context);
            setOrientation(VERTICAL);

            // Half the toolbar height; the negative top padding tucks that much of the header
            // above the top edge.
            headerPadding = context.getResources().getDimensionPixelSize(R.dimen.shelf_tool_bar_height) / 2;

            setPadding(0, -headerPadding, 0, 0);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View header = layoutInflater.inflate(R.layout.shelf_book_gridline_header, null);
            addView(header);

            searchField = (EditText)header.findViewById(R.id.shelflist_btn_search);
            listButton = (Button)header.findViewById(R.id.shelf_toolbar_btn_listview);
            contentViewButton = (Button) header.findViewById(R.id.offline_content_view_mode_list);
            contentViewButton.setVisibility(View.GONE);
            cloudButtonLayout = (View)header.findViewById(R.id.shelflist_cloud_shelf_btn_layout);

            gridContainer = new LinearLayout(context);
            gridContainer.setOrientation(LinearLayout.VERTICAL);
            
            listContainer = new LinearLayout(context);
            listContainer.setBackgroundResource(R.drawable.common_gradient_bg);
            
            addView(gridContainer, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            addView(listContainer, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            
            // viewMode starts null, so this first call passes the same-mode check and sets up the
            // grid state.
            applyViewMode(ViewMode.GRID);
            // fillShelfGrid calls length() on this, so it must not be null.
            searchString = "";
        }
        
        public void applyViewMode(ViewMode mode) {
            // Repeating the current mode changes nothing.
            if (viewMode == mode)
                return;
            
            viewMode = mode;
            if (viewMode == ViewMode.GRID) {
                listButton.setBackgroundResource(R.drawable.opt_shelf_list_button);
                gridContainer.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.GONE);
            } else {
                listButton.setBackgroundResource(R.drawable.opt_shelf_grid_button);
                gridContainer.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            }
        }
        
        /**
         * Redrawn from layoutShelves at each slide start with the left or right shelf type.
         */
        public void fillShelfGrid(Bookshelf.ShelfType shelfType) {
            searchField.setText(searchString);
            searchField.clearFocus();
            // Half the header is hidden only in grid mode with an empty search; otherwise the
            // whole header shows.
            if (searchString.length() == 0 && viewMode == ViewMode.GRID) {
                setPadding(0, -headerPadding, 0, 0);
            } else {
                setPadding(0, 0, 0, 0);
            }

            // Nothing is built here for list mode.
            if (viewMode == ViewMode.GRID) {
                Context context = getContext();
                gridContainer.removeAllViews();
                WindowManager windowManager = (WindowManager)context.getSystemService(android.content.Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                // Rows cover the full display height: 1920 / 300 = 6.4 rounds up to 7 rows, so the
                // last row may reach past the bottom.
                int height = display.getHeight();
                ShelfConfig.CoverParams params = ShelfConfig.getCoverParams(context);
                cellHeight = ShelfUtils.getCoverGridHeight(context, params.height, params.heightDiff);
                rowCount = (int) Math.ceil((double) height / cellHeight);
                for (int i = 0; i < rowCount; i++) {
                    ImageView icon = new ImageView(context);
                    // ShelfUtils supplies a background per row index and shelf type.
                    icon.setBackgroundResource(ShelfUtils.getShelfColor(i, shelfType));
                    gridContainer.addView(icon, ViewGroup.LayoutParams.MATCH_PARENT, cellHeight);
                }
            }
        }       
    }
}

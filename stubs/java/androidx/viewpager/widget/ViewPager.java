// Stand-in for androidx.viewpager:viewpager's ViewPager (the AAR is not on Maven Central): a ViewGroup that
// shows its PagerAdapter's pages side by side, keeps the current page and its neighbours instantiated, and
// pages by setCurrentItem or a horizontal swipe. Only the members this app calls, over the Android framework.
package androidx.viewpager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Keeps the instantiated pages as position/object pairs, lays each one a page width apart, and
 * pages with scrollTo. Unlike the library, it saves no current item or adapter state across
 * recreation, and it has no decor views, edge effects or arrow-key paging.
 */
public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public static class SimpleOnPageChangeListener implements OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    private static class ItemInfo {
        final Object object;
        int position;

        ItemInfo(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private OnPageChangeListener mOnPageChangeListener;
    private int mScrollState = SCROLL_STATE_IDLE;
    /** False keeps pages that leave the offscreen limit instead of destroying them (LoopViewPager). */
    protected boolean mDestroyOffscreenItems = true;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private float mLastMotionX;
    private boolean mIsBeingDragged;
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                dispatchScrolled();
                postOnAnimation(this);
            } else if (mScrollState == SCROLL_STATE_SETTLING) {
                scrollTo(mCurItem * getPageWidth(), 0);
                setScrollState(SCROLL_STATE_IDLE);
            }
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    /** Set while pages wait for the pager to be in a window: a pager that is never shown makes none. */
    private boolean mPopulatePending;

    private void populateWhenAttached() {
        if (isAttachedToWindow()) {
            populate();
        } else {
            mPopulatePending = true;
            requestLayout();
        }
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
            populateWhenAttached();
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = mCurItem != item;
        mCurItem = item;
        populateWhenAttached();
        int destX = item * getPageWidth();
        if (smoothScroll && getPageWidth() > 0 && getScrollX() != destX) {
            // The settle always takes a fixed 250 ms, while the library derives the duration from
            // the distance and the fling velocity.
            mScroller.startScroll(getScrollX(), 0, destX - getScrollX(), 0, 250);
            setScrollState(SCROLL_STATE_SETTLING);
            removeCallbacks(mScrollStep);
            postOnAnimation(mScrollStep);
        } else {
            // An instant jump sends no onPageScrolled here, while the library reports the new
            // scroll offset after the jump.
            mScroller.abortAnimation();
            scrollTo(destX, 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
        if (changed) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(item);
            }
        }
    }

    public void setOffscreenPageLimit(int limit) {
        // This repopulates even when the limit is unchanged; the library calls populate only when
        // the limit changes.
        mOffscreenPageLimit = Math.max(1, limit);
        populate();
    }

    /**
     * Holds a single listener; the library also offers addOnPageChangeListener for several.
     */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    /** Instantiates the current page and those within the offscreen limit, destroys the others. */
    void populate() {
        if (mAdapter == null) {
            return;
        }
        // This takes any change of getCount as it comes, while the library throws
        // IllegalStateException when the count changed without notifyDataSetChanged.
        int count = mAdapter.getCount();
        int start = Math.max(0, mCurItem - mOffscreenPageLimit);
        int end = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
        mAdapter.startUpdate(this);
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position >= count || (mDestroyOffscreenItems && (ii.position < start || ii.position > end))) {
                it.remove();
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        if (count > 0 && infoForPosition(mCurItem) == null) {
            mItems.add(new ItemInfo(mAdapter.instantiateItem(this, mCurItem), mCurItem));
        }
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) == null) {
                mItems.add(new ItemInfo(mAdapter.instantiateItem(this, pos), pos));
            }
        }
        ItemInfo cur = infoForPosition(mCurItem);
        mAdapter.setPrimaryItem(this, mCurItem, cur == null ? null : cur.object);
        mAdapter.finishUpdate(this);
        requestLayout();
    }

    void dataSetChanged() {
        boolean updating = false;
        int newCurItem = mCurItem;
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (newPos == PagerAdapter.POSITION_NONE) {
                it.remove();
                if (!updating) {
                    mAdapter.startUpdate(this);
                    updating = true;
                }
                mAdapter.destroyItem(this, ii.position, ii.object);
            } else if (ii.position != newPos) {
                if (ii.position == mCurItem) {
                    newCurItem = newPos;
                }
                ii.position = newPos;
            }
        }
        if (updating) {
            mAdapter.finishUpdate(this);
        }
        int count = mAdapter.getCount();
        mCurItem = Math.max(0, Math.min(newCurItem, count - 1));
        populate();
        scrollTo(mCurItem * getPageWidth(), 0);
    }

    private int getPageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private void setScrollState(int state) {
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    private void dispatchScrolled() {
        int width = getPageWidth();
        if (width <= 0) {
            return;
        }
        int scrollX = getScrollX();
        int position = Math.floorDiv(scrollX, width);
        int pixels = scrollX - position * width;
        float offset = pixels / (float) width;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, offset, pixels);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mPopulatePending) {
            mPopulatePending = false;
            populate();
        }
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ItemInfo ii = mAdapter == null ? null : infoForChild(child);
            // A child that matches no item is laid on page 0, while the library lays decor views,
            // such as a title strip, along its edges instead of as pages.
            int left = getPaddingLeft() + (ii == null ? 0 : ii.position) * width;
            child.layout(left, getPaddingTop(), left + width, getPaddingTop() + height);
        }
        if (!mIsBeingDragged && mScrollState != SCROLL_STATE_SETTLING) {
            scrollTo(mCurItem * width, 0);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionX = mLastMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mInitialMotionX;
                float dy = ev.getY() - mInitialMotionY;
                // Any mostly horizontal move past the slop is intercepted, while the library first
                // lets a child that can scroll horizontally in that direction take the gesture.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    startDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    private void startDrag(float x) {
        mIsBeingDragged = true;
        mLastMotionX = x;
        mScroller.abortAnimation();
        removeCallbacks(mScrollStep);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        // Only the first pointer counts here: ACTION_POINTER_DOWN and ACTION_POINTER_UP are
        // ignored, while the library switches its drag to the new active pointer.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionX = mLastMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && Math.abs(ev.getX() - mInitialMotionX) > mTouchSlop) {
                    startDrag(ev.getX());
                }
                if (mIsBeingDragged) {
                    int maxX = (mAdapter.getCount() - 1) * getPageWidth();
                    int x = getScrollX() + (int) (mLastMotionX - ev.getX());
                    mLastMotionX = ev.getX();
                    // Dragging stops hard at the first and last page with no overscroll feedback,
                    // while the library draws an EdgeEffect there.
                    scrollTo(Math.max(0, Math.min(x, maxX)), 0);
                    dispatchScrolled();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    float moved = mInitialMotionX - ev.getX();
                    int target = mCurItem;
                    if (Math.abs(moved) > getPageWidth() / 3f || Math.abs(velocity) > mMinFlingVelocity) {
                        target = moved > 0 ? mCurItem + 1 : mCurItem - 1;
                    }
                    mIsBeingDragged = false;
                    setCurrentItem(target, true);
                    if (mScrollState == SCROLL_STATE_DRAGGING) {
                        setScrollState(SCROLL_STATE_IDLE);
                    }
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    setCurrentItem(mCurItem, true);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }
}

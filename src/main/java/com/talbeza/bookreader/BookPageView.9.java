package com.talbeza.bookreader;

import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.talbeza.bookreader.container.cfi.CfiParser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import jp.welvimex.android.chogazo.core.BookView;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.epub.EpubBook;
import jp.welvimex.android.chogazo.core.epub.EpubKey;
import jp.welvimex.android.mars.core.MarsView;

/**
 * ビューアから書籍(Book)を読むための単位となるビュークラス。
 */
public class BookPageView extends FrameLayout {

    @Nullable
    private BookView mCgvView;

    @Nullable
    private MarsView mMarsView;
    @Nullable
    private SelectionHandle mStartSelectionHandle;
    @Nullable
    private SelectionHandle mEndSelectionHandle;

    private final OnAnalysisListenerNotifier mOnAnalysisListenerNotifier = new OnAnalysisListenerNotifier();
    // 解析完了の通知後に実行したい処理の予約リスト
    @SuppressWarnings({"Convert2Diamond", "CollectionDeclaredAsConcreteClass"})
    private final Set<Runnable> mReservationsAfterAnalyzing = Collections.newSetFromMap(new ConcurrentHashMap<Runnable, Boolean>());

    private SelectionHandleView mSelectionHandleView;

    private PageAnimationType mPageAnimationType = PageAnimationType.SLIDE;

    @NonNull
    private final RectF mStartSelectionPosition = new RectF();
    @NonNull
    private final RectF mEndSelectionPosition = new RectF();
    @NonNull
    private final PointF mStartSelectionPoint = new PointF();
    @NonNull
    private final PointF mEndSelectionPoint = new PointF();
    @Nullable
    private SelectionHandleParameters mStartSelectionParameters;
    @Nullable
    private SelectionHandleParameters mEndSelectionParameters;

    private AnalysisListener mAnalysisListener;
    private SelectionListener mSelectionListener;
    private TapEventListener mTapEventListener;
    private PageChangeListener mPageChangeListener;
    private EndOfBookListener mEndOfBookListener;
    private DrawListener mDrawListener;

    /**
     * Turns the start and finish callbacks from both viewer engines into a single start/finish
     * pair for mAnalysisListener, then runs the reserved work after the finish.
     */
    public class OnAnalysisListenerNotifier {
        private boolean mIsAnalyzing = false;

        private OnAnalysisListenerNotifier() {
        }

        private void init() {
            mIsAnalyzing = false;
        }

        private boolean isAnalyzing() {
            return mIsAnalyzing;
        }

        private void notifyOnAnalysisStartedIfNeeded(boolean animationRequested) {
            // Start and finish alternate. A repeated start is dropped until a finish arrives, and
            // a finish without a preceding start is dropped, so listeners never see two starts or
            // two finishes in a row.
            if (!mIsAnalyzing) {
                mIsAnalyzing = true;
                if (mAnalysisListener != null) {
                    mAnalysisListener.onAnalysisStarted(animationRequested);
                }
            }
        }

        private void notifyOnAnalysisFinishedIfNeeded(boolean isSuccess) {
            if (mIsAnalyzing) {
                mIsAnalyzing = false;
                if (mAnalysisListener != null) {
                    mAnalysisListener.onAnalysisFinished(isSuccess);
                }
                // The listener has already been told about the finish; the early return only skips
                // running reservations.
                if (mReservationsAfterAnalyzing.isEmpty()) {
                    return;
                }
                // 予約された処理を取り出してから実行する
                List<Runnable> reservations = new ArrayList<>(mReservationsAfterAnalyzing);
                mReservationsAfterAnalyzing.clear();
                for (Runnable r : reservations) {
                    r.run();
                }
            }
        }
    }

    public class TapEventListenerImpl implements BookView.TapEventListener {

        private TapEventListenerImpl() {
        }

        @NonNull
        private TapEventListener.TapEvent convertTapEvent(float x, float y) {
            Uri ncxUri = null;
            TapEventListener.TargetType target = TapEventListener.TargetType.NONE;
            // Clickable regions are checked before images. A hit with a name becomes an internal
            // link and a hit with a uri becomes an external link. A hit with neither stays NONE
            // and does not fall back to the image check.
            ClickableMap.HitTestResult result = (mCgvView != null && mCgvView.bookPager != null) ? mCgvView.bookPager.hitTestClickable(x, y) : null;
            if (result != null) {
                if (result.name != null) {
                    ncxUri = Uri.parse(result.name);
                    target = TapEventListener.TargetType.INTERNAL_LINK;
                } else if (result.uri != null) {
                    ncxUri = result.uri;
                    target = TapEventListener.TargetType.EXTERNAL_LINK;
                }
            } else {
                // 画像リソースタップのチェック
                String imagePath = getImagePath(x, y);
                if (imagePath != null) {
                    target = TapEventListener.TargetType.IMAGE;
                    ncxUri = Uri.parse(imagePath);
                }
            }
            // Taps in this view never report consumed and never carry text.
            return new TapEventListener.TapEvent(x, y, target, false, ncxUri, null);
        }

        @Nullable
        private String getImagePath(float x, float y) {
            if (mCgvView == null) {
                return null;
            }
            BookView.PageStatus status = (mCgvView.bookPager == null) ? null : mCgvView.bookPager.findPageStatusAt(x, y);
            if (status == null) {
                return null;
            }
            String imagePath = status.key;
            // For EPUB books the page key is converted to an image path. Other book types use the
            // key as it is.
            if (mCgvView.getBook() instanceof EpubBook) {
                imagePath = EpubKey.getImagePath(imagePath);
            }
            return imagePath;
        }

        @Override
        public void onDoubleTap(@NonNull MotionEvent e) {
            if (mTapEventListener != null) {
                mTapEventListener.onDoubleTap(convertTapEvent(e.getX(), e.getY()));
            }
        }

        @Override
        public void onLongPress(@NonNull MotionEvent e) {
            if (mTapEventListener != null) {
                mTapEventListener.onLongPress(
                    new TapEventListener.TapEvent(e.getX(), e.getY(), TapEventListener.TargetType.NONE)
                );
            }
        }

        @Override
        public void onSingleTapConfirmed(@NonNull MotionEvent e) {
            if (mTapEventListener != null) {
                mTapEventListener.onSingleTap(convertTapEvent(e.getX(), e.getY()));
            }
        }
    }

    public class GestureListenerImpl extends GestureDetector.SimpleOnGestureListener {

        private GestureListenerImpl() {
        }

        @NonNull
        private TapEventListener.TapEvent convertTapEvent(@NonNull MarsView.TapEventListener.TapEvent event) {
            TapEventListener.TargetType target;
            boolean consumed = false;
            // MarsView側のタップ対象種別を順序値で変換する
            switch (event.target.ordinal()) {
                case 0:
                    target = TapEventListener.TargetType.NONE;
                    // Only ordinal 0 carries the consumed flag through. Ordinal 6 also becomes
                    // NONE but always reports consumed as false.
                    consumed = event.consumed;
                    break;
                case 1:
                    target = TapEventListener.TargetType.HIGHLIGHT;
                    break;
                case 2:
                    target = TapEventListener.TargetType.IMAGE;
                    break;
                case 3:
                    target = TapEventListener.TargetType.VIDEO;
                    break;
                case 4:
                    target = TapEventListener.TargetType.INTERNAL_LINK;
                    break;
                case 5:
                    target = TapEventListener.TargetType.EXTERNAL_LINK;
                    break;
                case 6:
                    target = TapEventListener.TargetType.NONE;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            Uri uri = null;
            String text = null;
            // A NONE event never carries a uri or text, even when MarsView supplied one.
            if (target != TapEventListener.TargetType.NONE) {
                uri = event.uri;
                text = event.text;
            }
            return new TapEventListener.TapEvent(event.x, event.y, target, consumed, uri, text);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mMarsView == null) {
                return false;
            }

            mMarsView.handleTap(MarsView.TapEventListener.TapType.DOUBLE_TAP, e,
                new MarsView.TapEventListener() {
                @Override
                public void onTap(@NonNull MarsView.TapEventListener.TapEvent event) {
                    // The callback can carry a different tap type than the one requested; only
                    // matching double taps are forwarded.
                    if (mTapEventListener != null && event.type == MarsView.TapEventListener.TapType.DOUBLE_TAP) {
                        mTapEventListener.onDoubleTap(convertTapEvent(event));
                    }
                }
            });
            // The tap is claimed as handled at once, even though the listener is notified later
            // through the callback.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mTapEventListener == null) {
                return;
            }
            mTapEventListener.onLongPress(
                new TapEventListener.TapEvent(e.getX(), e.getY(), TapEventListener.TargetType.NONE)
            );
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mMarsView == null) {
                return false;
            }

            mMarsView.handleTap(MarsView.TapEventListener.TapType.SINGLE_TAP, e,
                new MarsView.TapEventListener() {
                @Override
                public void onTap(@NonNull MarsView.TapEventListener.TapEvent event) {
                    // Only single-tap results are forwarded, for the same reason as the double-tap
                    // case.
                    if (mTapEventListener != null && event.type == MarsView.TapEventListener.TapType.SINGLE_TAP) {
                        mTapEventListener.onSingleTap(convertTapEvent(event));
                    }
                }
            });
            return true;
        }
    }

    public class ViewerStageChangeListenerImpl implements BookView.ViewerStageChangeListener {

        private ViewerStageChangeListenerImpl() {
        }

        @Override
        public void onStageChanged(@NonNull BookView.ViewerStage stage) {
            if (mCgvView == null) {
                return;
            }
            // Stages are matched by ordinal, so this depends on the order of BookView.ViewerStage.
            // Ordinal 0 starts analysis, ordinal 2 finishes it successfully and then reports the
            // current page. Every other stage is ignored.
            switch (stage.ordinal()) {
                case 0:
                    mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(false);
                    break;
                case 2:
                    mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(true);
                    notifyCgvPageChanged();
                    break;
            }
        }
    }

    public class OnAnalysisListenerImpl implements MarsView.OnAnalysisListener {

        private OnAnalysisListenerImpl() {
        }

        @Override
        public void onAnalysisStarted(boolean animationRequested) {
            mOnAnalysisListenerNotifier.notifyOnAnalysisStartedIfNeeded(animationRequested);
        }

        @Override
        public void onAnalysisFinished(boolean isSuccess) {
            // On failure the view is destroyed before listeners hear about the finish, so they
            // observe the torn-down state.
            if (!isSuccess) {
                destroy();
            }
            mOnAnalysisListenerNotifier.notifyOnAnalysisFinishedIfNeeded(isSuccess);
        }
    }

    public class ViewerErrorListenerImpl implements jp.welvimex.android.mars.core.ViewerErrorListener {

        private ViewerErrorListenerImpl() {
        }

        @Override
        public void onError(@NonNull jp.welvimex.android.mars.core.ViewerError error) {
            BookPageView.this.onError(new ViewerError(ViewerError.ErrorType.valueOf(error), error));
        }
    }

    public class OnDrawListenerImpl implements MarsView.OnDrawListener, BookView.OnDrawListener {

        private OnDrawListenerImpl() {
        }

        @Override
        public void onPageDrawFinished() {
            if (mDrawListener != null) {
                mDrawListener.onPageDrawFinished();
            }
        }

        @Override
        public void onPageDrawMiss() {
            if (mDrawListener != null) {
                mDrawListener.onPageDrawMiss();
            }
        }
    }

    public class OnPageChangedListenerImpl implements MarsView.OnPageChangedListener, BookView.OnPageChangedListener {
        private int mOldPageIndex;
        private int[] mOldPageIndexes;
        private long mOldCurrentTime;

        /**
         * A value of -1 and null mean no previous page, so the first notification reports -1 for
         * both the old index and the stay time.
         */
        private OnPageChangedListenerImpl() {
            clearAll();
        }

        public void clearAll() {
            mOldPageIndex = -1;
            mOldPageIndexes = null;
            mOldCurrentTime = -1;
        }

        /**
         * 通知用のoldPageIndexとして有効な値を返す。
         * @return 1始まりのoldPageIndex。無効な場合は-1を返す。
         */
        public int getNotificationOldPageIndex() {
            // Converts the stored 0-based index to 1-based for listeners, keeping -1 as the
            // invalid marker. For example, a stored 4 is reported as 5.
            return mOldPageIndex != -1 ? mOldPageIndex + 1 : -1;
        }

        /**
         * 通知用の滞在時間を返す。
         * @param newTime 新CurrentTime。
         * @return 新CurrentTimeからoldCurrentTimeを引いた値。oldCurrentTimeが無効な場合(-1)は-1を返す。
         */
        public int getNotificationStayTime(long newTime) {
            // The millisecond difference is narrowed to int, so stay times above Integer.MAX_VALUE
            // ms (about 24.8 days) wrap around. Before the first page change this returns -1.
            return mOldCurrentTime != -1 ? (int)(newTime - mOldCurrentTime) : -1;
        }

        @Override
        public void onMoveToAfterLastPage(@NonNull BookView.ProgressionDirection progressionDirection, boolean isLastPage) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onEndOfBook(isLastPage);
            }
        }

        @Override
        public void onMoveToBeforeFirstPage(@NonNull BookView.ProgressionDirection progressionDirection, boolean isFirstPage) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onStartOfBook(isFirstPage);
            }
        }

        @Override
        public void onPageChanged(int newBlockIndex, int pageOffset, int numberOfPages, boolean byUser, boolean animated) {
            // The time is read once so the reported stay time and the stored start time of the new
            // page agree.
            long currentTime = System.currentTimeMillis();
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageChanged(
                    new PageChangeListener.PageChangeEvent(getNotificationOldPageIndex(), newBlockIndex != -1 ? newBlockIndex + 1 : -1,
                        getNotificationStayTime(currentTime), byUser, animated, false));
            }
            // The stored values are updated only after notifying, so the event carries the
            // previous page and how long it was shown.
            mOldPageIndex = newBlockIndex;
            mOldCurrentTime = currentTime;
        }

        @Override
        public void onPageChanged(int leadingBlockIndex, @NonNull List<Integer> blockIndexes, boolean byUser, boolean animated) {
            onPageChanged(leadingBlockIndex, blockIndexes, byUser, animated, false);
        }

        private void onPageChanged(int leadingPageIndex, @NonNull List<Integer> pageIndexes, boolean byUser, boolean animated, boolean forceNotification) {
            // In SCROLL mode every callback is reported and mOldPageIndexes is left untouched. In
            // other modes a callback whose page numbers equal the last reported set is dropped.
            if (forceNotification || mPageAnimationType != PageAnimationType.SCROLL) {
                int[] indexes = convertPageNumbersFromIndexes(pageIndexes);
                if (Arrays.equals(mOldPageIndexes, indexes)) {
                    return;
                }
                mOldPageIndexes = indexes;
            }

            long currentTime = System.currentTimeMillis();
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageChanged(
                    new PageChangeListener.PageChangeEvent(getNotificationOldPageIndex(), leadingPageIndex + 1,
                        getNotificationStayTime(currentTime), byUser, animated, false));
            }
            mOldPageIndex = leadingPageIndex;
            mOldCurrentTime = currentTime;
        }
    }

    public class OnRequestMovingBlockListenerImpl implements MarsView.OnRequestMovingBlockListener {

        private OnRequestMovingBlockListenerImpl() {
        }

        @Override
        public void onRequestLeadingBlock(boolean isFirstPage) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onStartOfBook(isFirstPage);
            }
        }

        @Override
        public void onRequestTrailingBlock(boolean isLastPage) {
            if (mEndOfBookListener != null) {
                mEndOfBookListener.onEndOfBook(isLastPage);
            }
        }
    }

    public class SelectionEventListenerImpl implements MarsView.SelectionEventListener {

        private SelectionEventListenerImpl() {
        }

        @Override
        public void onSelectionStarted() {
            if (mSelectionListener != null) {
                mSelectionListener.onSelectionStarted();
            }
        }

        @Override
        public void onSelectionFinished(@NonNull String cfi) {
            if (mSelectionListener != null) {
                // Only a CFI that describes a range is passed on. A collapsed selection is
                // reported as null.
                mSelectionListener.onSelectionFinished(CfiParser.hasRange(cfi) ? cfi : null);
            }
            // Clearing the parameters also stops handle dragging, because
            // onTouchEventWithSelecting ignores touches while they are null.
            mSelectionHandleView.clearHandle();
            mStartSelectionParameters = null;
            mEndSelectionParameters = null;
        }

        @Override
        public void onSelectionChanged(@NonNull MarsView.SelectionBoundsParams boundsParams) {
            // A reversed selection keeps startBounds as the start handle. Otherwise the bounds are
            // swapped, with endBounds placed at the start handle.
            if (boundsParams.reversed) {
                mStartSelectionPosition.set(boundsParams.startBounds);
                mEndSelectionPosition.set(boundsParams.endBounds);
            } else {
                mStartSelectionPosition.set(boundsParams.endBounds);
                mEndSelectionPosition.set(boundsParams.startBounds);
            }
            // Equal bounds mean nothing is selected, so the handles are removed. The listener is
            // still told that the selection changed.
            if (!boundsParams.startBounds.equals(boundsParams.endBounds)) {
                // 開始位置と終了位置が異なれば処理を進める。
                mStartSelectionParameters = new SelectionHandleParameters(mStartSelectionPosition);
                mEndSelectionParameters = new SelectionHandleParameters(mEndSelectionPosition);

                mSelectionHandleView.drawHandle(mStartSelectionHandle, mStartSelectionParameters, mEndSelectionHandle, mEndSelectionParameters);
            } else {
                // 選択エリア「無し」の場合
                mSelectionHandleView.clearHandle();
            }
            if (mSelectionListener != null) {
                mSelectionListener.onSelectionChanged();
            }
        }
    }

    public class TouchEventWithSelectingListenerImpl implements MarsView.TouchEventWithSelectingListener {
        @NonNull
        private final PointF mDistanceToTextFromHandle = new PointF();
        private boolean mIsDraggingStartHandle = false;
        private boolean mIsDraggingEndHandle = false;

        private TouchEventWithSelectingListenerImpl() {
        }

        @SuppressWarnings("Range")
        @Override
        public boolean onTouchEventWithSelecting(@NonNull PointF point, int action) {
            boolean hit;

            // A drag can only begin on ACTION_DOWN; other actions are ignored unless a handle is
            // already being dragged. Nothing is handled while either handle has no parameters,
            // which is the case after onSelectionFinished.
            if ((!mIsDraggingStartHandle && !mIsDraggingEndHandle && action != MotionEvent.ACTION_DOWN)
                    || mStartSelectionParameters == null || mEndSelectionParameters == null) {
                return false;
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // 初回処理(ハンドルヒットテスト)
                    mStartSelectionPosition.set(mStartSelectionParameters.getCharacterPosition());
                    mEndSelectionPosition.set(mEndSelectionParameters.getCharacterPosition());

                    // Both handles can hit at once. In that case the start handle wins, both for
                    // the offset here and in the move branch.
                    mIsDraggingStartHandle = (mStartSelectionHandle != null) && mStartSelectionHandle.hitTest(point, mStartSelectionParameters);
                    mIsDraggingEndHandle = (mEndSelectionHandle != null) && mEndSelectionHandle.hitTest(point, mEndSelectionParameters);

                    hit = mIsDraggingStartHandle || mIsDraggingEndHandle;
                    if (!hit) {
                        return false;
                    }
                    mStartSelectionPoint.set(mStartSelectionPosition.centerX(), mStartSelectionPosition.centerY());
                    mEndSelectionPoint.set(mEndSelectionPosition.centerX(), mEndSelectionPosition.centerY());
                    if (mIsDraggingStartHandle) {
                        // Remembers the offset from the touch to the character centre so the
                        // selection end does not jump to the finger. For example, a centre at
                        // (100,200) touched at (110,230) gives (-10,-30). A later move to
                        // (150,260) then selects at (140,230).
                        mDistanceToTextFromHandle.set(mStartSelectionPoint.x - point.x, mStartSelectionPoint.y - point.y);
                    } else {
                        mDistanceToTextFromHandle.set(mEndSelectionPoint.x - point.x, mEndSelectionPoint.y - point.y);
                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // 2回目以降(タッチ追従)
                    final float pointX = point.x + mDistanceToTextFromHandle.x;
                    final float pointY = point.y + mDistanceToTextFromHandle.y;

                    // 変更対象位置以外は固定
                    if (mIsDraggingStartHandle) {
                        mMarsView.setSelection(pointX, pointY, mEndSelectionPoint.x, mEndSelectionPoint.y);
                        mStartSelectionPoint.set(pointX, pointY);
                    } else {
                        mMarsView.setSelection(mStartSelectionPoint.x, mStartSelectionPoint.y, pointX, pointY);
                        mEndSelectionPoint.set(pointX, pointY);
                    }
                    return true;

                // Any action other than DOWN or MOVE, such as UP or CANCEL, ends the drag and
                // resets the offset.
                default:
                    // タッチ追従終了
                    mIsDraggingStartHandle = mIsDraggingEndHandle = false;
                    mDistanceToTextFromHandle.set(0.0f, 0.0f);
                    return false;
            }
        }
    }

    public enum PageChangingGesture {
        FLICK_AND_SWIPE,
        FLICK,
        SWIPE,
        DISABLE
    }

    public enum PageAnimationType {
        CURL,
        FADE,
        SLIDE,
        SCROLL,
    }

    public enum DrawingColor {
        BACKGROUND_COLOR,
        BLANK_SPACE_COLOR
    }

    public enum MediaPlayingType {
        PAUSE_ON_PAGE_CHANGE,
        PAUSE_ON_FILE_CHANGE
    }

    public enum SearchOption {
        IGNORE_CASE, WRAP
    }
}

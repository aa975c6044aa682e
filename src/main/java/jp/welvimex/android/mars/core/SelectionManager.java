/*
 * Keeps text-selection state on the UI thread: the selecting flag, the selected text and bounds,
 * and two optional listeners. Touch events are forwarded to the touch listener. updateSelection
 * reports selection progress to the selection listener. Every path that reaches a listener checks
 * for the main looper first and throws on any other thread.
 */
package jp.welvimex.android.mars.core;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SelectionManager {
    public enum HandleHitsState {
        UNDECIDED,
        HIT,
        NOT_HIT;
    }

    @Nullable
    public MarsView.SelectionEventListener selectionListener;
    @Nullable
    public MarsView.TouchEventWithSelectingListener touchEventListener;
    public boolean selecting;
    public String selectedText;
    public MarsView.SelectionBoundsParams selectionBounds;
    public Rect selectionRect;
    public HandleHitsState handleHitsState;

    public SelectionManager() {
        selecting = false;
        handleHitsState = HandleHitsState.UNDECIDED;
    }

    /**
     * The current thread's looper is compared with the main looper. A thread with no looper gets
     * null and fails the check as well.
     */
    public static void assertUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be invoked from the ui thread.");
        }
    }

    public final boolean handleTouchEvent(@NonNull MotionEvent event) {
        assertUiThread();
        MarsView.TouchEventWithSelectingListener listener = touchEventListener;
        if (listener != null) {
            // The coordinates and action come from the event. With no listener set, the touch is
            // reported as not consumed.
            return listener.onTouchEventWithSelecting(new PointF(event.getX(), event.getY()), event.getAction());
        }
        return false;
    }

    public void updateSelection(@NonNull String text, @NonNull MarsView.SelectionBoundsParams selectionBounds) {
        selectedText = text;
        this.selectionBounds = selectionBounds;
        // selecting is set to true before onSelectionStarted runs, so only the first update starts
        // a selection. For example, three updates in a row produce one start and three changes.
        if (!selecting) {
            assertUiThread();
            MarsView.SelectionEventListener listener = selectionListener;
            selecting = true;
            if (listener != null) {
                listener.onSelectionStarted();
            }
        }
        // This check runs even when no listener is set. A call from another thread therefore
        // throws, but the text and bounds have already been stored by then.
        assertUiThread();
        MarsView.SelectionEventListener listener2 = selectionListener;
        if (listener2 != null) {
            listener2.onSelectionChanged(selectionBounds);
        }
    }

    /**
     * Maps the three handle-hit states to case numbers 1 to 3 for ordinal-indexed switches. A slot
     * stays 0 if its constant is missing at run time.
     */
    public static class HandleHitsStateSwitchMap {
        public static final int[] HANDLE_HITS_STATE;

        static {
            SelectionManager.HandleHitsState.values();
            HANDLE_HITS_STATE = new int[3];
            try {
                HANDLE_HITS_STATE[SelectionManager.HandleHitsState.UNDECIDED.ordinal()] = 1;
            } catch (NoSuchFieldError unused) {
            }
            try {
                HANDLE_HITS_STATE[SelectionManager.HandleHitsState.HIT.ordinal()] = 2;
            } catch (NoSuchFieldError unused) {
            }
            try {
                HANDLE_HITS_STATE[SelectionManager.HandleHitsState.NOT_HIT.ordinal()] = 3;
            } catch (NoSuchFieldError unused) {
            }
        }
    }
}

/*
 * Extends the single-finger handler with two-finger pinch handling that depends on the GL view's
 * viewMode. In mode 0, a second finger only switches the GL handler to mode 1 and hides the menu.
 * In mode 1, the change in finger spacing becomes a scale that is posted to the GL handler.
 * Pointer count and pinch measurements persist in fields between events, so events must arrive in
 * order starting from a down. Events this class consumes return true; all others go to the
 * superclass.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.content.Context;
import android.view.MotionEvent;

import com.talbeza.android.sh_hanadan.common.MGNativeManager;

public class MGNativeMultiTouchHandler extends MGNativeTouchHandler {
    private static final int PINCH_START_POINTER_COUNT = 2;

    /**
     * Fingers currently down, counted from action codes rather than read from the event; after
     * each mode 1 event it is pulled back into range if it falls below 0 or rises above two.
     */
    public int pointerCount = 0;

    /**
     * Finger spacing in pixels when the pinch began. 0 means no pinch is captured, so a measured
     * spacing of exactly 0 is taken again on the next event.
     */
    public int initialDistance = 0;

    public int lastDistance = 0;

    /**
     * Scale above minScale reached at lastDistance; each applied step adds to it.
     */
    public int baseScale = 0;

    /**
     * Native wide-pane minimum read at pinch start; posted values are the offset plus this.
     */
    public int minScale = 0;

    public int currentScale = 0;

    public boolean isPinching = false;
    public MGNativeMultiTouchHandler(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        final int viewMode = activity.glView.viewMode;

        if (viewMode == 0) {

            // While nativeIsDoMotionX() returns true, every mode 0 event is consumed and nothing
            // reaches the superclass.
            if (!MGNativeManager.nativeIsDoMotionX()) {
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pointerCount = 1;
                    initialDistance = 0;
                    isPinching = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                // getAction() keeps the pointer index bits, so these labels match pointer events
                // only for index 0 or 1.
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    pointerCount++;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                    --pointerCount;
                    break;
                case MotionEvent.ACTION_UP:
                    pointerCount = 0;
                    if (isPinching) {
                        isPinching = false;
                        consumed = true;
                    }
                    break;
                }

                // Reaching exactly two fingers starts the switch to mode 1; later events then take
                // the mode 1 branch.
                if(PINCH_START_POINTER_COUNT == pointerCount) {
                    isPinching = true;

                    activity.glView.glHandler.requestApplyMode(1);

                    activity.viewManager.getViewMenu().hideMenu();
                }

                if(isPinching) {
                    consumed = true;
                }
            } else {
                consumed = true;
            }
        } else if (viewMode == 1) {

            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pointerCount = 1;
                initialDistance = 0;
                isPinching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (PINCH_START_POINTER_COUNT == pointerCount && initialDistance != 0) {
                    double dx = Math.abs(event.getX(0) - event.getX(1));
                    double dy = Math.abs(event.getY(0) - event.getY(1));
                    int distance = (int) Math.sqrt(dy * dy + dx * dx);
                    // ignore small finger movements
                    if (10 < Math.abs(distance - lastDistance)) {
                        int step = activity.glView.nativeGetDisplayMode() == 0 ? 80 : 72;
                        // Example: lastDistance 200, distance 215, display mode 0 (step 80),
                        // baseScale 100 gives 15 * 80 + 100 = 1300. The result is then clamped
                        // between 0 and four times the native minimum less minScale.
                        currentScale = (distance - lastDistance) * step + baseScale;
                        if (currentScale < 0) {
                            currentScale = 0;
                        } else if (MGNativeManager.nativeGetWidePaneMinScale() * 4 - minScale < currentScale) {
                            currentScale = MGNativeManager.nativeGetWidePaneMinScale() * 4 - minScale;
                        }
                        // The posted value is absolute (offset plus minScale). lastDistance and
                        // baseScale move only when a step is applied, so small changes add up
                        // until one passes 10 pixels.
                        activity.glView.glHandler.postWithArg(24, currentScale + minScale);
                        lastDistance = distance;
                        baseScale = currentScale;
                    }
                    consumed = true;
                } else if (isPinching) {
                    consumed = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                pointerCount++;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                --pointerCount;
                break;
            case MotionEvent.ACTION_UP:
                pointerCount = 0;
                if (isPinching) {
                    isPinching = false;
                    consumed = true;
                }
                break;
            }

            final int count = pointerCount;
            // Runs on the event that brings the count to two, including that pointer-down itself.
            // It records the start spacing and turns the native scale into an offset from the
            // native minimum.
            if (PINCH_START_POINTER_COUNT == count && initialDistance == 0) {
                double dx = Math.abs(event.getX(0) - event.getX(1));
                double dy = Math.abs(event.getY(0) - event.getY(1));
                initialDistance = lastDistance = (int) Math.sqrt(dy * dy + dx * dx);
                minScale = MGNativeManager.nativeGetWidePaneMinScale();
                baseScale = MGNativeManager.nativeGetWidePaneScale() - minScale;
                currentScale = baseScale;
                activity.viewManager.getViewMenu().hideMenu();
                isPinching = true;
                consumed = true;
            } else if (1 == count && initialDistance != 0) {
                initialDistance = 0;
                final int scale = currentScale;
                if (scale == 0) {
                    MGViewerActivity viewer = activity;
                    viewer.glView.glHandler.setTapTarget(viewer.getScreenWidth() / 2, activity.getScreenHeight() / 2, 2);
                } else {
                    activity.glView.glHandler.postWithArg(25, scale + minScale);
                }
            } else if (count < 0) {
                pointerCount = 0;
                consumed = true;
            } else if (PINCH_START_POINTER_COUNT < count) {
                pointerCount = PINCH_START_POINTER_COUNT;
                consumed = true;
            }
        }

        if( consumed ) return true;

        return super.onTouchEvent(event);
    }
}

/*
 * Turns single-finger down, move and up events into GL handler messages 2, 3 and 4, storing the
 * coordinates in the handler's fields before enqueueing. Each message kind is cancelled before
 * being enqueued, so at most the newest of each kind waits. Nothing is forwarded while an
 * EndFunction exists and reports its activity active, though local state still updates.
 * onTouchEvent always returns false, leaving the event unconsumed.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.content.Context;
import android.view.MotionEvent;

import com.talbeza.android.sh_hanadan.viewer.common.EndFunction;

public class MGNativeTouchHandler {
    private static final int STATE_DOWN = 0;
    private static final int STATE_UP   = 1;
    private static final int STATE_MOVE = 2;

    public MGViewerActivity activity;

    /**
     * Position of the last down or forwarded move, used as the origin for the 5-pixel move
     * threshold.
     */
    public float lastY;
    public float lastX;
    /**
     * STATE_DOWN after a down, STATE_MOVE after any move, and STATE_UP once an up that follows a
     * move is handled.
     */
    public int touchState = STATE_UP;

    public MGNativeTouchHandler(Context context) {
        activity = (MGViewerActivity)context;
    }

    public boolean onTouchEvent(MotionEvent event) {

        switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            final MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            final EndFunction endFunction = activity.glView.endFunction;
            // touches are not forwarded while the end function is active
            if (endFunction == null || !endFunction.isActivityActive()) {
                handler.downX = x;
                handler.downY = y;
                handler.cancelMessage(2);
                handler.enqueue(2, 0L);
            }
            lastX = event.getX();
            lastY = event.getY();
            touchState = STATE_DOWN;
            break;
        }
        case MotionEvent.ACTION_MOVE:
            if(touchState == STATE_DOWN || touchState == STATE_MOVE) {
                // A move is forwarded only when it strays more than 5 pixels on either axis from
                // lastX/lastY, which are then reset. Smaller moves still set STATE_MOVE, so a
                // later up is sent.
                if ( (5.0F < Math.abs(lastX - event.getX())) ||
                     (5.0F < Math.abs(lastY - event.getY())) ){
                    final MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();
                    final EndFunction endFunction = activity.glView.endFunction;
                    if (endFunction == null || !endFunction.isActivityActive()) {
                        handler.moveX = x;
                        handler.moveY = y;
                        handler.cancelMessage(3);
                        handler.enqueue(3, 0L);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                }
                touchState = STATE_MOVE;
            }
            break;
        case MotionEvent.ACTION_UP:
            // An up is sent only after a move; a plain tap sends the down message alone.
            if(touchState == STATE_MOVE) {
                final MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                final EndFunction endFunction = activity.glView.endFunction;
                if (endFunction == null || !endFunction.isActivityActive()) {
                    handler.upX = x;
                    handler.upY = y;
                    handler.cancelMessage(4);
                    handler.enqueue(4, 0L);
                }
                touchState = STATE_UP;
            }
            break;
        }

        return false;
    }

}

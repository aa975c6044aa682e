/*
 * Callback contract for pinch-zoom gestures: each gesture callback receives a PinchEvent that
 * holds the scale factor and the touched points, and a separate callback receives the resulting
 * page areas after a scale change.
 */
package com.talbeza.bookreader;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EventListener;

public interface ScaleListener extends EventListener {
    /**
     * スケール変更中
     * @param pinchEvent ピンチイベント
     */
    void onPinch(@NonNull PinchEvent pinchEvent);

    /**
     * ピンチ開始。
     * @param pinchEvent ピンチイベント
     */
    void onPinchBegin(@NonNull PinchEvent pinchEvent);

    /**
     * ピンチ終了
     * @param pinchEvent ピンチイベント
     */
    void onPinchEnd(@NonNull PinchEvent pinchEvent);

    void onScaleChanged(@NonNull PageArea[] pageArea);

    class PinchEvent {
        private final float mScale;
        /**
         * Stored as the caller's array without copying, so later changes to that array show
         * through getPoints; it may be null.
         */
        private final PointF[] mPoints;

        /**
         * ピンチイベント
         * @param scale ピンチ度合い
         * @param points タッチされている点群
         */
        public PinchEvent(float scale, @Nullable PointF[] points) {
            mScale = scale;
            mPoints = points;
        }

        /**
         * タッチされている点群
         * @return 点群
         */
        @Nullable
        public PointF[] getPoints() {
            return mPoints;
        }
        /**
         * ピンチ度合い
         * @return ピンチ度合い
         */
        public float getScale() {
            return mScale;
        }
        
        @Override
        public String toString() {
            // Builds text such as "PinchEvent(scale = 1.5, point[p0, p1])", where each point uses
            // its own toString, or "point[null]" when there is no array.
            StringBuilder sb = new StringBuilder();
            sb.append("PinchEvent(scale = ")
                    .append(mScale)
                    .append(", point[");
            if (mPoints != null) {
                for (int i = 0; i < mPoints.length; i++) {
                    if (i != 0) {
                        sb.append(", ");
                    }
                    sb.append(mPoints[i]);
                }
            } else {
                sb.append("null");
            }
            sb.append("])");
            return sb.toString();
        }
    }
}

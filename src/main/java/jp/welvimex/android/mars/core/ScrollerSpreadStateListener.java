/*
 * Four argument-free callbacks: the center spread was laid out, the view moved forward or back, or
 * a redraw was requested.
 */
package jp.welvimex.android.mars.core;

/**
 * スクロールによる見開きの移動を受け取る。
 */
public interface ScrollerSpreadStateListener {
    void onCenterSpreadLaidOut();

    void onMovedToNextSpread();

    void onMovedToPrevSpread();

    void onRedrawRequested();
}

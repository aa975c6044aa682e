/*
 * Two no-argument callbacks that carry no data and return nothing.
 */
package jp.welvimex.android.mars.core;

/**
 * 見開きの状態の変化を受け取る。
 */
public interface ViewerSpreadStateListener {
    void onLoadAdjacentSpread();

    void onFinishResizeImmediately();
}

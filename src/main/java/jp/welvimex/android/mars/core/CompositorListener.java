/*
 * Callback pair around each compositor render, marked as called from native code.
 */
package jp.welvimex.android.mars.core;

/**
 * コンポジタの描画の開始と終了を受け取る。
 */
@UsedByNative
public interface CompositorListener {
    void onStartRendering();

    void onFinishRendering();
}

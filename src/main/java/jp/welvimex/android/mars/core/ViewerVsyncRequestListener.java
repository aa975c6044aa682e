/*
 * Called by ViewerCoreVsyncRequestHandler, once per native vsync request, with no arguments.
 */
package jp.welvimex.android.mars.core;

/**
 * 次のフレームの要求を受け取る。
 */
public interface ViewerVsyncRequestListener {
    void onVsyncRequested();
}

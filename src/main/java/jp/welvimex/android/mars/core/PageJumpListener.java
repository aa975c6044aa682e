/*
 * A single callback whose flag tells whether the page jump succeeded.
 */
package jp.welvimex.android.mars.core;

/**
 * ページ移動の完了を受け取る。
 */
public interface PageJumpListener {
    void onJumpToPageFinished(boolean succeeded);
}

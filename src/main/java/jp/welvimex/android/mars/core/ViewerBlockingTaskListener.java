/*
 * Two argument-free callbacks, one for a blocking task and one for a non-blocking task.
 */
package jp.welvimex.android.mars.core;

/**
 * ネイティブの処理の完了を受け取る。
 */
public interface ViewerBlockingTaskListener {
    void onFinishBlockingTask();

    void onFinishNonBlockingTask();
}

/*
 * Callback interface for native results and in-content events. ViewerCorePageJumpFinishedHandler
 * and ViewerCoreTaskFinishedHandler call it on every registered feedback listener.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import jp.welvimex.android.mars.core.selection.SelectionBounds;
import jp.welvimex.android.mars.core.selection.SelectionBoundsFixBehavior;

/**
 * ネイティブからの処理結果や、コンテンツ内の操作の通知を受け取る。
 */
public interface ViewerFeedbackListener {
    /**
     * Receives the listener registered for the finished jump, already removed from the core's
     * pending jumps, so a jump is reported once.
     */
    void onPageJumpFinished(@NonNull PageJumpListener listener, boolean succeeded);

    void onDelayedTaskFinished(int key, boolean succeeded);

    /**
     * Called with the key and result read from the native message.
     */
    void onTaskFinished(int key, boolean succeeded);

    /** コンテンツ内のリンクが選ばれた */
    void onHrefRequested(@NonNull String href);

    void onIdNotified(@NonNull String id);

    void onNoteIdNotified(@NonNull String noteId);

    void onHrefNotified(@NonNull String href);

    void onNoteTextNotified(int range, @NonNull String noteText);

    void onFeedbackNotified();

    /** コンテンツのスクリプトからのメッセージ */
    void onJavaScriptMessage(int messageId, @NonNull String message);

    void onSelectionBoundsChanged(@NonNull String id, @NonNull SelectionBounds bounds,
                                  @NonNull SelectionBoundsFixBehavior fixBehavior);
}

/*
 * Callbacks for viewer state changes. ViewerCoreReadingPositionIdsHandler calls
 * onReceiveReadingPositionIds, with a two-entry list, on every registered state listener.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * ビューアの状態の変化を受け取る。
 */
public interface ViewerStateListener {
    /** ページ位置などの状態が更新された */
    void onChangeViewerStates();

    /** 見開きの構成が変わった */
    void onProfileChanged();

    /** 書籍の読み込みが終わった */
    void onLoadBook();

    /** 書籍を開けなかった */
    void onCriticalFailure();

    /**
     * The search callbacks take no arguments, so they signal events without carrying any results.
     */
    void onSearchFinished();

    void onChangeSearchMatchCount();

    void onChangeSearchMatchFocus();

    void onSearchReachedToEnd();

    /**
     * @param key 要求のキー
     * @param identifiers 左右のページの読書位置
     */
    void onReceiveReadingPositionIds(int key, @NonNull ArrayList<ReadingPositionIdentifier> identifiers);
}

/*
 * Implements every ViewerStateListener callback as an empty method, so a subclass overrides only
 * the notifications it needs and the rest do nothing.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * 必要な通知だけを上書きするための {@link ViewerStateListener}。どの通知も何もしない。
 */
public class SimpleViewerStateListener implements ViewerStateListener {
    @Override
    public void onChangeViewerStates() {
    }

    @Override
    public void onProfileChanged() {
    }

    @Override
    public void onLoadBook() {
    }

    @Override
    public void onCriticalFailure() {
    }

    @Override
    public void onSearchFinished() {
    }

    @Override
    public void onChangeSearchMatchCount() {
    }

    @Override
    public void onChangeSearchMatchFocus() {
    }

    @Override
    public void onSearchReachedToEnd() {
    }

    /**
     * The empty body ignores both the key and the identifier list, so the list is neither read nor
     * kept unless a subclass overrides this.
     */
    @Override
    public void onReceiveReadingPositionIds(int key, @NonNull ArrayList<ReadingPositionIdentifier> identifiers) {
    }
}

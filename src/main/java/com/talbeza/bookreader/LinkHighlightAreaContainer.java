/*
 * Mutable per-link state held by LinkHighlightManager: the fixed LinkHighlightArea, the highlight
 * View currently on screen, and whether this link has been highlighted before.
 */
package com.talbeza.bookreader;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * リンクをハイライト可能とするためのコンテナ
 */
public class LinkHighlightAreaContainer {

    @NonNull
    private final LinkHighlightArea mLinkHighlightArea;

    /**
     * Non-null only while the highlight is attached to the container layout; the manager sets it
     * back to null when it hides the view.
     */
    @Nullable
    private View mLinkHighlightView = null;

    /**
     * 一回表示したことがあれば true
     */
    private boolean mIsAlreadyShown = false;

    public LinkHighlightAreaContainer(@NonNull final LinkHighlightArea linkHighlightArea) {
        mLinkHighlightArea = linkHighlightArea;
    }

    @NonNull
    public LinkHighlightArea getLinkHighlightArea() {
        return mLinkHighlightArea;
    }

    /**
     * リンクのハイライトを表示するためのView
     */
    @Nullable
    public View getLinkHighlightView() {
        return mLinkHighlightView;
    }

    @NonNull
    public String getLinkId() {
        return mLinkHighlightArea.getLinkId();
    }

    public boolean isAlreadyShown() {
        return mIsAlreadyShown;
    }

    public void setAlreadyShown(boolean alreadyShown) {
        mIsAlreadyShown = alreadyShown;
    }

    public void setLinkHighlightView(@Nullable View linkHighlightView) {
        mLinkHighlightView = linkHighlightView;
    }

}

/*
 * Immutable link record: the "pageIndex:linkIndex" id built by LinkHighlightManager, and the
 * highlight size in display pixels (the bounding box times the page display scale).
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

/**
 * リンクをハイライト可能とするためのデータ
 */
public class LinkHighlightArea {

    @NonNull
    private final String mLinkId;
    private final int mWidth;
    private final int mHeight;

    public LinkHighlightArea(@NonNull final String linkId, int width, int height) {
        mLinkId = linkId;
        mWidth = width;
        mHeight = height;
    }

    /**
     * リンクのサイズの高さ
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * リンクの位置を一意に決める固有IDを返す。
     */
    @NonNull
    public String getLinkId() {
        return mLinkId;
    }

    /**
     * リンクのサイズの幅
     */
    public int getWidth() {
        return mWidth;
    }
}

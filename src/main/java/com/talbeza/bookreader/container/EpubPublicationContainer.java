/*
 * EPUB container whose displayed publication is chosen by a preview id naming a rootfile, and
 * whose handling of non-linear spine items can be set.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * EPUBの出版物を持つコンテナ。
 */
public interface EpubPublicationContainer extends Container {
    @NonNull
    NonLinearSpineItemMode getNonLinearSpineItemMode();

    void setNonLinearSpineItemMode(@NonNull NonLinearSpineItemMode mode);

    @Nullable
    String getPreviewId();

    /**
     * @param previewId 表示するrootfileのid
     */
    void setPreviewId(@Nullable String previewId);

    /**
     * Narrows Container's return type so callers get EPUB data without a cast.
     */
    @Nullable
    @Override
    EpubPublication getPublication();
}

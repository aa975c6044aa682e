/*
 * Book container that must be closed, exposing one publication to display, or null when there is
 * none.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

/**
 * 書籍コンテナ。
 */
public interface Container extends Closeable {
    @Override
    void close() throws IOException;

    /**
     * @return 表示対象の出版物。無い場合はnull
     */
    @Nullable
    Publication getPublication();
}

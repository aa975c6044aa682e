/*
 * Shows an ordered list of image paths as a fixed-layout ImageListBook. Each image is read through
 * the subclass's openContent via a bitmap loader that uses the default base image cache. When the
 * Book is built, the binding direction and cover placement kept by the parent class are applied to
 * it.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.imagelist.ImageListBook;

/**
 * 固定レイアウト画像リストのコンテナの基底クラス。
 */
public abstract class AbstractImageListContainer extends AbstractArrangeableContainer
        implements StreamOpener {
    @NonNull
    private final String[] mPathList;
    private final AbstractBitmapLoader mLoader;

    public AbstractImageListContainer(@NonNull String[] pathList) {
        mPathList = Objects.requireNonNull(pathList);
        mLoader = new AbstractBitmapLoader() {
            @Nullable
            @Override
            public InputStream getInputStream(@NonNull String containedPath) throws IOException {
                return AbstractImageListContainer.this.openContent(containedPath);
            }

            @Override
            public void close() {
            }
        };
        mLoader.setBaseImageCache(AbstractFixedLayoutContainer.DEFAULT_BASE_IMAGE_CACHE_SIZE);
    }

    @CallSuper
    @Override
    public void close() throws IOException {
        // Subclasses that override close must call this so the bitmap caches are emptied.
        mLoader.clearCache();
        mLoader.clearBaseImageCache();
    }

    @NonNull
    public String[] getPathList() {
        // Returns the same array object that was given to the constructor.
        return mPathList;
    }

    @NonNull
    @Override
    public Book onCreateBook() throws CgvError {
        Book book = new ImageListBook(mLoader, mPathList);
        // Example: RIGHT_TO_LEFT with the DEFAULT cover layout gives right binding, and then a
        // RIGHT cover sheet on the next line.
        book.setRtl(getPageProgressionDirection() == PageProgressionDirection.RIGHT_TO_LEFT);
        book.setCoverLayout(convertSheetLayout(getCoverPageLayout(), book.isRtl()));
        return book;
    }
}

/*
 * Builds an EpubBook for a fixed-layout EPUB whose files are read through the subclass's
 * openContent. Queries for the id list, publications, preview id and root file index are answered
 * by an inner reflowable container that reads the same content. The book's loader reads through an
 * EpubStreamOpener that wraps this object and also receives the OPF customizer. Changing the spine
 * mode or the preview id clears the cached Book, so the next getBook rebuilds it from the new
 * state.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.CallSuper;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.android.util.PathUtils2;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.epub.AbstractEpubLoader;
import jp.welvimex.android.chogazo.core.epub.EpubBook;
import jp.welvimex.android.chogazo.core.epub.EpubBookParams;
import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * 固定レイアウトのEPUBコンテナの基底クラス。
 */
public abstract class AbstractFixedLayoutEpubContainer extends AbstractFixedLayoutContainer
        implements OcfAbstractContainer, StreamOpener {
    @NonNull
    private final AbstractEpubLoader mLoader;
    /**
     * Its openContent forwards to the outer openContent, its getContentSize always throws
     * UnsupportedOperationException, and its close does nothing.
     */
    private final AbstractReflowableEpubContainer mInternalContainer =
        new AbstractReflowableEpubContainer() {
            @Override
            public long getContentSize(@NonNull String containedPath) {
                throw new UnsupportedOperationException();
            }
            @NonNull
            @Override
            public InputStream openContent(@NonNull String containedPath) throws IOException {
                return AbstractFixedLayoutEpubContainer.this.openContent(containedPath);
            }
            @Override
            public void close() {}
        };

    /**
     * Wraps this container; the loader built in the constructor reads every path through it, and
     * setOpfCustomizer forwards the customizer to it.
     */
    private final EpubStreamOpener mEpubStreamOpener = new EpubStreamOpener(this);

    /**
     * Mode given to each new EpubBook; it starts with non-linear spine items shown as normal
     * pages.
     */
    private EpubBook.NonLinearSpineItemMode mNonLinearSpineItemMode = EpubBook.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;

    private OpfCustomizer mOpfCustomizer = null;

    public AbstractFixedLayoutEpubContainer() {
        mLoader = new AbstractEpubLoader() {
            @Nullable
            @Override
            public InputStream getInputStream(@NonNull String containedPath) throws IOException {
                return mEpubStreamOpener.openContent(containedPath);
            }

            @Override
            public void close() {
            }
        };
        // Uses the same default base image cache size as the image list container.
        mLoader.setBaseImageCache(AbstractFixedLayoutContainer.DEFAULT_BASE_IMAGE_CACHE_SIZE);
    }

    @CallSuper
    @Override
    public void close() throws IOException {
        // Only the loader's caches are emptied and the cached Book is kept; subclasses that
        // override close must call this.
        mLoader.clearCache();
        mLoader.clearBaseImageCache();
    }

    @NonNull
    @Override
    public String[] getIdList() {
        return mInternalContainer.getIdList();
    }

    @NonNull
    @Override
    public NonLinearSpineItemMode getNonLinearSpineItemMode() {
        return mInternalContainer.getNonLinearSpineItemMode();
    }

    @Nullable
    public OpfCustomizer getOpfCustomizer() {
        return mOpfCustomizer;
    }

    @Nullable
    @Override
    public String getPreviewId() {
        return mInternalContainer.getPreviewId();
    }

    @NonNull
    @Override
    public EpubPublication[] getPublications() {
        return mInternalContainer.getPublications();
    }

    @IntRange(from = -1)
    public int getRootFileIndex() {
        return mInternalContainer.getRootFileIndex();
    }

    @NonNull
    @Override
    public Book onCreateBook() throws CgvError {
        int rootFileIndex = getRootFileIndex();
        // getRootFileIndex may return -1. A negative index stops creation with a CgvError, which
        // getBook passes on without caching anything.
        if (rootFileIndex < 0) {
            throw new CgvError(3001, null);
        }
        EpubBookParams.Builder paramsBuilder = new EpubBookParams.Builder();
        if (rootFileIndex < 0) {
            throw new IllegalArgumentException(PathUtils2.concat("rendition index: ", rootFileIndex));
        }
        paramsBuilder.renditionIndex = rootFileIndex;
        EpubBook.NonLinearSpineItemMode mode = mNonLinearSpineItemMode;
        if (mode == null) {
            throw new IllegalArgumentException("mode is null");
        }
        paramsBuilder.nonLinearSpineItemMode = mode;
        // These params are the ones handed to EpubBook, filled from the index and mode checked
        // above.
        EpubBookParams params = new EpubBookParams(null);
        params.renditionIndex = rootFileIndex;
        params.nonLinearSpineItemMode = mode;
        return new EpubBook(mLoader, params) {
            @Override
            public boolean shouldThrowNavigationBroken() {
                // ナビゲーションが壊れていても異常系にはしない
                return false;
            }

            @Override
            public boolean shouldThrowSpineItemNotFound() {
                // spineの項目が見つからなくても異常系にはしない
                return false;
            }
        };
    }

    @Override
    public void setNonLinearSpineItemMode(@NonNull NonLinearSpineItemMode mode) {
        // Translates the container interface's mode into EpubBook's own enum; anything other than
        // HIDDEN becomes SHOWN_AS_NORMAL_PAGES.
        switch (mode) {
            case HIDDEN:
                mNonLinearSpineItemMode = EpubBook.NonLinearSpineItemMode.HIDDEN;
                break;
            case SHOWN_AS_NORMAL_PAGES:
            default:
                mNonLinearSpineItemMode = EpubBook.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;
                break;
        }
        // The inner container is given the untranslated value, and clearBook makes the next
        // getBook build a Book with the new mode.
        mInternalContainer.setNonLinearSpineItemMode(mode);
        clearBook();
    }

    public void setOpfCustomizer(@Nullable OpfCustomizer opfCustomizer) {
        mOpfCustomizer = opfCustomizer;
        mEpubStreamOpener.setOpfCustomizer(opfCustomizer);
    }

    @Override
    public void setPreviewId(@Nullable String previewId) {
        mInternalContainer.setPreviewId(previewId);
        // Clearing the Book makes the next getBook read the root file index again after the
        // preview id has changed.
        clearBook();
    }

    @Nullable
    @Override
    public EpubPublication getPublication() {
        return mInternalContainer.getPublication();
    }

    @Nullable
    @Override
    public EpubPublication getPublication(@NonNull String id) {
        return mInternalContainer.getPublication(id);
    }
}

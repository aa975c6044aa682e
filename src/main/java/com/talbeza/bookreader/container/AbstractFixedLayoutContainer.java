/*
 * Holds one lazily built Book: getBook asks the subclass's onCreateBook on first use and returns
 * the cached instance afterwards. clearBook drops it so the next getBook builds a fresh one.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.error.CgvError;

/**
 * 固定レイアウトコンテナの基底クラス。
 */
public abstract class AbstractFixedLayoutContainer implements Container {
    // デフォルトで使用する画像のキャッシュサイズ
    public static final int DEFAULT_BASE_IMAGE_CACHE_SIZE = 20480;
    
    private Book mBook;

    // nullを返してはいけない。例外とする。
    @NonNull
    public abstract Book onCreateBook() throws CgvError;

    public void clearBook() {
        mBook = null;
    }

    @NonNull
    public final Book getBook() throws CgvError {
        if (mBook == null) {
            mBook = onCreateBook();
        }
        return mBook;
    }
}

/*
 * Holds parsed XHTML documents by path in an LruCache that measures each entry by its text length,
 * so maxSize bounds total characters.
 */
package com.talbeza.bookreader;

import android.util.LruCache;

import androidx.annotation.NonNull;

/**
 * 読み込んだ XHTML 文書を、パスをキーにして保持する。大きさは文書のテキストの文字数で数え、
 * 合計が容量を超えると最も長く使われていないものから捨てる。複数のスレッドから使ってよい。
 */
public class XhtmlDocumentCache extends LruCache<String, XhtmlDocument> {
    /**
     * @param maxSize 保持するテキストの文字数の上限
     */
    public XhtmlDocumentCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(@NonNull String path, @NonNull XhtmlDocument document) {
        // 空の文書も 1 と数え、いくつでも溜まることが無いようにする
        return Math.max(1, document.getTextSize());
    }

    /**
     * Drops every document; later lookups miss until documents are put again.
     */
    public void clear() {
        evictAll();
    }
}

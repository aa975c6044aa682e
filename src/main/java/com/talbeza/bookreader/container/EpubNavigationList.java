/*
 * One navigation list: an optional heading, its entries, and the epub:type values that identify
 * which list it is.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ナビゲーション文書のnav要素ひとつ分のリスト。
 */
public interface EpubNavigationList {
    @Nullable
    String getHeading();

    @NonNull
    EpubNavigationItem[] getItems();

    /**
     * @return epub:typeの値 ("toc", "page-list" など)
     */
    @NonNull
    String[] getTypes();
}

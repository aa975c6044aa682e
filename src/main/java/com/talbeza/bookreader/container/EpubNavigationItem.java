/*
 * One navigation entry: caption, nesting depth with zero at the top, epub types, an optional
 * target URI, and a hidden flag.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ナビゲーションの項目。
 */
public interface EpubNavigationItem {
    @NonNull
    String getCaption();

    /**
     * @return 入れ子の深さ（最上位は0）
     */
    int getNestLevel();

    @NonNull
    String[] getTypes();

    /**
     * @return 参照先。無い場合はnull
     */
    @Nullable
    Uri getUri();

    boolean isHidden();
}

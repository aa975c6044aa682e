/*
 * Navigation entry with title, creators, identifier, thumbnail URI and target URI, all declared
 * non-null.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * メタデータ文書に記述された、サムネイル付きのナビゲーション項目。
 */
public interface RichNavigationItem {
    @NonNull
    String getTitle();

    @NonNull
    String[] getCreators();

    @NonNull
    String getIdentifier();

    @NonNull
    Uri getThumbnailUri();

    @NonNull
    Uri getUri();
}

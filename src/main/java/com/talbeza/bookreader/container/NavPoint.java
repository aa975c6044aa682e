/*
 * NCX navPoint as a navigation item with play order and label; its URI is declared never null.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * NCXのnavPoint。
 */
public interface NavPoint extends EpubNavigationItem {
    int getPlayOrder();

    @NonNull
    String getDefaultLabel();

    @NonNull
    @Override
    Uri getUri();
}

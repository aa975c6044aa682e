/*
 * Callback through which the viewer reports an error object, never null.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;

/**
 * ビューアのエラーを受け取る。
 */
public interface ViewerErrorListener {
    void onError(@NonNull ViewerError error);
}

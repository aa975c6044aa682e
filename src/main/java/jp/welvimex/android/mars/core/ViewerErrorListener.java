/*
 * Single-method callback that delivers a ViewerError, declared non-null.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * ビューアのエラーを受け取る。
 */
public interface ViewerErrorListener {
    void onError(@NonNull ViewerError error);
}

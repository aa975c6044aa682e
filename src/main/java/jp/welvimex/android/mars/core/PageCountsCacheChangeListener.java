/*
 * A single callback that receives the whole non-null array of cache entries in one call.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * ページ数キャッシュの更新を受け取る。
 */
public interface PageCountsCacheChangeListener {
    void onCacheChanged(@NonNull PageCountCache[] caches);
}

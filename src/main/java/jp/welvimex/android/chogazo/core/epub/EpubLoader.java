/*
 * A concrete EPUB loader whose close empties the inherited caches through clearCache, releasing
 * every cached region decoder, PDF document and decoded bitmap.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;

/**
 * epubのロード機能.
 */
public class EpubLoader extends AbstractEpubLoader {

    /**
     * ストリーム取得.
     *
     * @param path パス
     * @return ストリーム
     */
    @Nullable
    @Override
    public InputStream getInputStream(@NonNull String path) {
        throw null;
    }

    /**
     * ローダを閉じる。<br>
     * キャッシュをクリアする。
     */
    @Override
    public void close() {
        clearCache();
    }
}

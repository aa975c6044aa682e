package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * コンテナ内のファイルをパスで開く手段。
 */
public interface StreamOpener {
    /**
     * @param path コンテナ内の相対パス
     * @return ファイルの内容
     * @throws IOException ファイルが無い、または読めない場合
     */
    @NonNull
    InputStream openContent(@NonNull String path) throws IOException;
}

package com.talbeza.bookreader;

import androidx.annotation.NonNull;

/**
 * 読み込むファイルがスクランブルされているかどうかを判定するリスナー。
 */
public interface FileScrambleListener {
    /**
     * @param filePath コンテナ内のパス
     * @return スクランブルされている場合はtrue
     */
    boolean onFileRead(@NonNull String filePath);
}

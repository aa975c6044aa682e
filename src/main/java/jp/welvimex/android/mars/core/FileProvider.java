package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

/**
 * 書籍のファイルアクセス手段。
 */
public interface FileProvider {
    /**
     * @return ファイルのサイズ。ファイルが無い場合は負の値
     */
    long getContentSize(@NonNull String filePath);

    /**
     * @return ファイルの内容。ファイルが無い場合はnull
     */
    @Nullable
    InputStream getInputStream(@NonNull String filePath) throws IOException;

    /**
     * @return ファイルがスクランブルされている場合はtrue
     */
    boolean isScrambled(@NonNull String filePath);
}

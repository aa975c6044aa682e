/*
 * Gives a fallback poster image as a stream with its MIME type; either may be null.
 */
package com.talbeza.bookreader;

import androidx.annotation.Nullable;

import java.io.InputStream;

/**
 * 動画にポスター画像が無いときに表示する画像を与える。
 */
public interface VideoPosterProvider {
    @Nullable
    InputStream getVideoPosterStream();

    @Nullable
    String getVideoPosterMimeType();
}

/*
 * Play, pause and seek requests for book media, each carrying a playId, so calls that concern the
 * same item can be matched up.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * 書籍内の音声・動画を、ビューアの外のプレーヤーで再生するよう頼まれる。
 */
public interface ExternalMediaPlayerListener {
    void onMediaPlay(@NonNull String playId, @NonNull Uri uri);

    void onMediaPause(@NonNull String playId, @NonNull Uri uri);

    /**
     * @param time 再生位置（秒）
     */
    void onMediaSetCurrentTime(@NonNull String playId, float time);
}

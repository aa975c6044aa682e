/*
 * Six public flags, one for each pairing of audio or video with page change, file change or close;
 * every flag starts false.
 */
package jp.welvimex.android.mars.core;

/**
 * 書籍内の音声・動画を、どの時点で一時停止するか。
 */
public class MediaPlaybackPolicy {
    public boolean pauseAudioOnPageChange;
    public boolean pauseAudioOnFileChange;
    public boolean pauseAudioOnClose;
    public boolean pauseVideoOnPageChange;
    public boolean pauseVideoOnFileChange;
    public boolean pauseVideoOnClose;
}

/*
 * Plays the stream whose address arrives in the intent's "url" extra. It uses a full-screen
 * VideoView built in code, adds standard playback controls, and pauses playback whenever the
 * activity leaves the foreground.
 */
package com.talbeza.android.sh_hanadan;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Web画面から渡されたストリーミング動画(HLS, .m3u8)を再生する画面。
 * URLはIntentの"url"で受け取る。
 */
public class StreamingViewActivity extends Activity {
    public VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // Without a url there is nothing to play, so the screen closes before any view is created.
        if (url == null) {
            finish();
            return;
        }
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // videoView stays null when onCreate returned early, and this check keeps onPause from
        // dereferencing it.
        if (videoView != null) {
            videoView.pause();
        }
    }
}

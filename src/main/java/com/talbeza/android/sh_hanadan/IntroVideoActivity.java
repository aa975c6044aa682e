/*
 * Builds a view intent for a video page from the host part of the incoming data URI, hands it to
 * any app that can open that page, and then closes itself. Failures are only logged, and the
 * activity shows nothing of its own.
 */
package com.talbeza.android.sh_hanadan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * 紹介動画を再生する画面<br>
 * "ytv://動画ID" で渡された動画を、動画サイトの再生ページを開ける外部アプリで再生する。
 */
public class IntroVideoActivity extends Activity {

    /** 動画の再生ページ */
    public static final String VIDEO_PAGE_URL = "https://www.youtube.com/watch?v=";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        String videoId = (data == null) ? null : data.getHost();
        if (videoId == null || videoId.length() == 0) {
            Log.e("PUBLIS", "IntroVideoActivity:onCreate no video id");
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(VIDEO_PAGE_URL + videoId));
            // Without this catch, a device with no app able to open the page would crash in
            // startActivity.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("PUBLIS", "IntroVideoActivity:onCreate no activity to play " + videoId);
            }
        }
        // Reached on every path, so the activity closes even when nothing was launched.
        finish();
    }
}

/*
 * Starts the camera app to take one picture, which is written to the URI given as this activity's
 * intent data. It then broadcasts the camera's result code and closes.
 */
package com.talbeza.android.sh_hanadan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * カメラアプリによる画像の撮影を行うためカメラアプリを起動するだけのクラスです。
 */
public class CaptureImageActivity extends Activity {

    /**
     * カメラアプリの処理が終了し、保存されるべき結果が存在しないことを示します
     */
    public static final int NO_RESULT = 0;

    /**
     * アプリ起動時、すぐにカメラアプリを起動させる。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //画像撮影アプリ立ち上げ
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //Imageの圧縮保存先指定
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getIntent().getData());
        //画像撮影アプリの向きを「縦」に強制
        intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The output location is the data URI of the intent that started this activity, so the
        // caller must set it.
        this.startActivityForResult(intent, 1);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. Every result, including a cancel, is broadcast with its
        // raw result code.
        int resultCodeParam = resultCode;
        //カメラ終了後、カメラ撮影画像収集情報を含むbroadcastを送信
        Intent intent = new Intent("CaptureImageActivity#ACTION_WEBVIEW_OPEN_CAMERA_IMAGE_CAPTURE");
        intent.putExtra("WebViewWithFooter#CAPTURE_IMAGE_RESULT_CODE_EXTRA", resultCodeParam);
        sendBroadcast(intent);

        // Finishing right after the broadcast keeps this activity only for the duration of the
        // camera call.
        finish();
    }
}

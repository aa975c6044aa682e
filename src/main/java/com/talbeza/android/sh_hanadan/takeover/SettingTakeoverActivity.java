package com.talbeza.android.sh_hanadan.takeover;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.util.SimpleDateFormatSafe;

import java.text.SimpleDateFormat;

/**
 * Takeover settings screen. takeoverBusy and awaitingResult are public because the listener
 * classes in this package read and set them.
 */
public class SettingTakeoverActivity extends CustomActivity {
    public static final int defaultCode = 0;

    public Toast                    toast            = null;
    public ProgressDialog           progressDialog   = null;
    /**
     * Set when a takeover step starts and cleared by the list and code listeners. The checks below
     * use it to avoid running a second step while one is pending.
     */
    public boolean takeoverBusy   = false;
    public boolean            awaitingResult   = false;
    // 日時文字列のフォーマット
    public SimpleDateFormat        dateFormat       = new SimpleDateFormatSafe("yyyy/MM/dd HH:mm");

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        throw null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        throw null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        throw null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 2 returns the picked account under "authAccount", and request code 1
        // returns "takeoverCode". Any other request code is ignored.
        switch(requestCode){
        case 2:
            if(resultCode == RESULT_OK) {
                data.getStringExtra("authAccount");
                throw null;
            } else {
                // A cancelled result clears awaitingResult so the screen stops waiting.
                awaitingResult = false;
                // アカウントが取得できなかった
                if(!takeoverBusy) {
                    takeoverBusy = true;
                    throw null;
                }
            }
            break;
        case 1:
            if(resultCode == RESULT_OK) {
                data.getStringExtra("takeoverCode");
                throw null;
            } else {
                awaitingResult = false;
            }
            break;
        default:
            break;
        }
    }
}

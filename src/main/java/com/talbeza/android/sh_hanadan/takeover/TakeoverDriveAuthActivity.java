/*
 * An activity that shows a yes/no layout while it holds an authorization Intent and a takeover
 * code taken from its launch Intent. Request code 1 returns to onActivityResult, which reports the
 * outcome to the application's TakeoverManager through notifyTakeoverCodeError and then finishes.
 * onCreate finishes early if the manager, the launch Intent or the Intent extra is missing. Back
 * presses are swallowed.
 */
package com.talbeza.android.sh_hanadan.takeover;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.TakeoverManager;

import java.util.Objects;

/**
 * Google Drive API を使用して良いかどうかの許可を求めるためのアクティビティ。
 */

public class TakeoverDriveAuthActivity extends CustomActivity {


    /*
    Intent to pass from Activity caller

    getParcelableExtra(KEY_DRIVE_AUTH_INTENT) : Intent to show dialog to allow using drive api
    getStringExtra(KEY_TAKEOVER_CODE) : takeover_code
    */

    private static final String KEY_DRIVE_AUTH_INTENT= "KEY_DRIVE_AUTH_INTENT";
    private static final String KEY_TAKEOVER_CODE= "KEY_TAKEOVER_CODE";

    /**
     * The only request code handled in onActivityResult; any other code is logged with its number
     * and otherwise ignored.
     */
    private static final int REQUEST_CODE_ALLOW_DRIVE_API = 1;



    /**
     * Taken from the application in onCreate; if it is null the activity finishes before it reads
     * the launch Intent.
     */
    public TakeoverManager takeoverManager= null;
    public Intent driveAuthIntent= null;
    /**
     * Read from the KEY_TAKEOVER_CODE extra and passed unchanged to notifyTakeoverCodeError; it
     * stays null if that extra is absent.
     */
    public String takeoverCode= null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {

            case REQUEST_CODE_ALLOW_DRIVE_API:
                if (resultCode == RESULT_OK) {
                    // RESULT_OK reports true, and any other result code, including a cancel,
                    // reports false. Both cases pass the same takeoverCode and then finish.
                    takeoverManager.notifyTakeoverCodeError(true, takeoverCode);
                }else{
                    takeoverManager.notifyTakeoverCodeError(false, takeoverCode);
                }
                finish();
                break;

            default:
                PathUtils2.logWithNumber("TakeoverDriveAuthActivity::onActivityResult non supported request code : ", requestCode, "PUBLIS");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.takeover_drive_auth_activity);

        takeoverManager= ((PBApplication)getApplication()).getTakeoverManager();
        if(takeoverManager == null){
            Log.e("PUBLIS", "TakeoverDriveAuthActivity::onCreate TakeoverManager is null");
            finish();
            return;
        }

        Intent intent= getIntent();
        if(intent == null){
            Log.e("PUBLIS", "TakeoverDriveAuthActivity::onCreate intent is null");
            finish();
            return;
        }
        Parcelable parcelable= intent.getParcelableExtra(KEY_DRIVE_AUTH_INTENT);
        // The extra must be an Intent. Otherwise the activity finishes and the yes/no views are
        // never given listeners.
        if (parcelable == null || !(parcelable instanceof Intent)) {
            Log.e("PUBLIS", "TakeoverDriveAuthActivity::onCreate intent to show drive-auth is not set");
            finish();

        } else {
            driveAuthIntent = (Intent) parcelable;
            takeoverCode= intent.getStringExtra(KEY_TAKEOVER_CODE);

            View viewNo = findViewById(R.id.no);
            viewNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Objects.requireNonNull(takeoverManager);
                    Boolean.toString(true);
                    throw null;
                }
            });

            View viewYes = findViewById(R.id.yes);
            viewYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Objects.requireNonNull(takeoverManager);
                    Boolean.toString(false);
                    throw null;
                }
            });
        }

    }


    /**
     * The empty body keeps the back key from closing the activity, so it leaves only through a
     * result or its own views.
     */
    @Override
    public void onBackPressed() {

        // NOP
    }


}

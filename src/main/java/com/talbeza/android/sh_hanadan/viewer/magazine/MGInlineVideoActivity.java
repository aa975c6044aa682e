/*
 * Plays one video inside a rectangle whose position and size come from intent extras, on a
 * fullscreen window. A name containing :// is streamed as a URI, and a local path plays directly
 * unless MGViewerUtil.deleteStaleFile returns true; in that case an AsyncTask prepares the content
 * behind a spinner dialog before playback. A tap outside the rectangle returns result 2 with the
 * tap position, and a tap inside shows or hides the optional MediaController. Completion, Back,
 * pause and configuration changes close the screen through finishActivity. The exits shown here
 * run releaseResources, which stops playback and hands the file name to deleteIfEncrypted.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.util.WindowUtil;

/**
 * Activity to play inline video.
 */
public class MGInlineVideoActivity extends CustomActivity {

    public static final int NO_ERROR = 0;

    public MGFileManager fileManager;
    /** 購入コンテンツ用のMGContentsManagerへの参照 */
    public MGContentsManager contentsManager;
    /**
     * contentsDir and contentsName are only passed on to MGViewerUtil.prepareContent.
     */
    public String contentsDir;
    public String contentsName;
    public ContentCheckUtil.ContentCheckUtilForViewer contentChecker;

    public VideoView videoView;
    public View videoBase;
    /** 再生するビデオのファイル名またはURI */
    public volatile String fileName = null;
    /**
     * Cleared by releaseResources, so a pause after the screen has begun closing sends no
     * app-change broadcast.
     */
    public boolean trackingEnabled = true;

    /**
     * Non-null only while the preparation task is live; onCancelled and onPostExecute both reset
     * it to null.
     */
    public AsyncTask<Void, Void, Integer> loadTask = null;

    /**
     * Null unless the controllable extra was true; in that case a tap inside the video finishes
     * the screen instead of toggling controls.
     */
    public MediaController mediaController = null;

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev)
    {
        // Only ACTION_UP is handled here; other actions go to normal dispatch.
        int action = ev.getAction() ;
        switch( action ) {
            case MotionEvent.ACTION_UP :    // タッチ終了時
                final int x = (int)ev.getX();
                final int y = (int)ev.getY();
                // Edges count as inside. For example, with x=100 and width=300, a tap at x=450
                // lies past 400 and is outside.
                final AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) videoBase.getLayoutParams();
                // ビデオの表示部分以外をタッチ
                if(  x < param.x || param.x+param.width < x || y < param.y || param.y+param.height < y ) {
                    releaseResources();
                    final Intent intent = new Intent();
                    intent.putExtra( "touch_x", x );
                    intent.putExtra( "touch_y", y );
                    // Result code 2 returns the tap position in touch_x and touch_y.
                    // releaseResources is called directly because this path does not go through
                    // finishActivity and its RESULT_OK.
                    setResult(2, intent);
                    finish();       // Activity end
                }
                else if(  mediaController != null ) {
                    if (mediaController.isShown())
                        mediaController.hide();
                    else
                        mediaController.show();
                }
                else {
                    // Without a controller, a tap inside the video ends playback with RESULT_OK.
                    finishActivity();
                }
                // The up event is consumed in all three branches, so child views never receive it.
                return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true only while the preparation task is running. cancel(false) does not interrupt
     * doInBackground; the method hides the video area, and onCancelled later finishes the
     * activity. It returns false when no load is running, so callers fall back to finishActivity.
     */
    public final boolean cancelLoading() {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(false);
            videoBase.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (cancelLoading()) {
            // 非同期ロードをキャンセルした場合はここで終了する
            return;
        }
        // With no load running, any configuration change closes the player with RESULT_OK.
        finishActivity();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inlinevideo);

        final PBApplication application = (PBApplication)getApplication();
        fileManager = application.getMGFileManager();
        contentsManager = application.getMGPurchaseContentsManager();
        contentsDir = application.getDid();
        contentsName = application.getAppDeviceId();
        // The checker is bound to the id of the current purchased content; when it deletes that
        // content, the listener below ends the screen with result code 3.
        contentChecker = new ContentCheckUtil.ContentCheckUtilForViewer(this, fileManager, contentsManager, contentsManager.getCurrentContentsInfo().contentId);
        contentChecker.listener = new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
            @Override
            public void onDeleteFinished() {
                releaseResources();
                setResult(3);           // 途中でコンテンツを削除したことを示すリターンコードを設定
                finish();
            }
        };

        final Intent intent = getIntent();

        WindowUtil.setFullscreen(this.getWindow(),true);

        // Position defaults to 0,0 and size to WRAP_CONTENT when these extras are missing.
        int x_pos = intent.getIntExtra( "x_pos", 0 );
        int y_pos = intent.getIntExtra( "y_pos", 0 );
        int width = intent.getIntExtra( "width", AbsoluteLayout.LayoutParams.WRAP_CONTENT );
        int height = intent.getIntExtra( "height", AbsoluteLayout.LayoutParams.WRAP_CONTENT );
        videoBase = this.findViewById( R.id.inline_video_video_base );
        final AbsoluteLayout.LayoutParams eParam = (AbsoluteLayout.LayoutParams) videoBase.getLayoutParams();
        eParam.x = x_pos;
        eParam.y = y_pos;
        eParam.width = width;
        eParam.height = height;
        videoBase.setLayoutParams(eParam);

        videoView = (VideoView) findViewById( R.id.VideoView01 );

        boolean controllable = intent.getBooleanExtra( "controllable", false );
        if(controllable) {
            mediaController = new MediaController(this);
            mediaController.setMediaPlayer(videoView);
            mediaController.setAnchorView(getWindow().getDecorView());
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        } );
        // The end of playback closes the activity with RESULT_OK.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finishActivity();
            }
        });

        // A missing fname closes the screen at once, and the return keeps the rest of onCreate
        // from running on null.
        fileName = intent.getStringExtra( "fname" );
        if( fileName == null ) {
            finishActivity();
            return;
        }
        // プロトコルを含む場合はURIとして再生する
        if( fileName.indexOf( "://" ) != -1 ) {
            videoView.setVideoURI(Uri.parse(fileName));
            videoView.start();
        }
        else if(  MGViewerUtil.deleteStaleFile( fileName, fileManager ) == false ) {
            videoView.setVideoPath(fileName);
            videoView.start();
        }
        else {
            // fileNameを最後の"."までにする
            fileName = fileName.substring(0, fileName.lastIndexOf(".") + 1);

            loadTask = new AsyncTask<Void, Void, Integer>() {
                public ProgressDialog progressDialog;
                @Override
                public void onPreExecute() {
                    progressDialog = new ProgressDialog(MGInlineVideoActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Now loading... Please wait.");
                    // Not cancelable, so the user cannot dismiss the spinner while the content is
                    // prepared.
                    progressDialog.setCancelable(false);
                    MGDialogManager.trackDialog(progressDialog, MGInlineVideoActivity.this);
                    progressDialog.show();
                }

                public Integer doLoad() {
                    // Runs on the worker thread and reads fileName, which is volatile so the
                    // worker sees the value written on the main thread.
                    return MGViewerUtil.prepareContent(fileName, fileManager, contentsManager, contentChecker, contentsDir, contentsName);
                }

                @Override
                public Integer doInBackground(Void... params) {
                    return doLoad();
                }

                @Override
                public void onCancelled() {
                    // Runs after doInBackground returns when cancellation was requested: it clears
                    // loadTask, dismisses the dialog and closes the screen.
                    loadTask = null;
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    finishActivity();
                }

                @Override
                public void onPostExecute(Integer retCode) {
                    loadTask = null;
                    if(progressDialog!=null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    // A code of 0 plays the prepared file, 2 leaves the screen open without
                    // playback, and any other code closes it.
                    if (isCancelled()) {
                        finishActivity();
                    } else if (retCode.intValue() == 0) {
                        // fileName here is the truncated name ending in a dot.
                        videoView.setVideoPath(fileName);
                        videoView.start();
                    } else if (retCode.intValue() != 2) {
                        finishActivity();
                    }
                }
            };
            loadTask.execute((Void)null);
        }
    }

    /**
     * 終了処理
     */
    public final void finishActivity() {
        // Releases playback and temporary files before reporting RESULT_OK and finishing.
        releaseResources();
        setResult(RESULT_OK);
        finish();
    }

    /** 終了時、各種リソースの解放処理 */
    public final void releaseResources() {
        // Stops only if playing, then passes the current fileName, which after preparation is the
        // truncated name, to deleteIfEncrypted.
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        final String lastTmpPacket = fileName;
        MGViewerUtil.deleteIfEncrypted(lastTmpPacket, fileManager);
        // Turns off the app-change broadcast in onPause once the screen is closing.
        trackingEnabled = false;
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewerUtil.updateSoundMute(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        if (trackingEnabled) {
            ViewerUtil.sendOtherAppChangeBroadcast(this);
        }
        // A running load is cancelled rather than finished directly, and onCancelled closes the
        // screen later. Either way the music stream is unmuted before returning.
        if (cancelLoading()) {
            ((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, false);
            return;
        }
        finishActivity();
        ((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

}

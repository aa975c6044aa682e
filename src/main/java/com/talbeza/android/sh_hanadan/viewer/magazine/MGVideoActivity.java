/*
 * Plays one video named by the "fname" intent extra, with optional timed subtitles from
 * "subtitle_fname", and closes itself with a result code when playback ends or fails. File paths
 * that MGViewerUtil.deleteStaleFile reports as needing preparation are decrypted by loadTask off
 * the UI thread; other files and scheme URIs go straight to the VideoView. uiHandler message 1
 * hides the progress bar and starts playback. It is posted both when the video is prepared and
 * when loading ends, but it acts only once loadTask is cleared. Message 2 drives
 * MGVideoSubtitleController, which reschedules itself until exitWithResult removes it and deletes
 * the decrypted copies.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.util.WindowUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 動画を再生するActivity。
 *
 */
public class MGVideoActivity extends CustomActivity {
    /**
     * Semi-transparent black, alpha 160 of 255, goes behind a visible subtitle; transparentColor
     * is used while none is shown.
     */
    public static final int subtitleBackgroundColor = Color.argb(160, 0, 0, 0);
    public static final int transparentColor = Color.argb(0, 0, 0, 0);

    public MGContentsManager contentsManager;
    public MGFileManager fileManager;
    // 動画ファイルパス
    public String videoPath;

    public String subtitlePath;
    public VideoView videoView;
    public CustomProgressBarLayout progressBar;
    public TextView subtitleView;
    public MGVideoSubtitleController subtitleController;
    public String contentDirectory;
    public String resourceDirectory;
    public ContentCheckUtil.ContentCheckUtilForViewer contentChecker;

    /**
     * Non-null while decryption runs or after it ended with result 2; uiHandler's start message is
     * ignored until it is cleared.
     */
    public AsyncTask<Void, Void, Integer> loadTask = null;
    public final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    MGVideoActivity act = MGVideoActivity.this;
                    if (act.loadTask != null) {
                        // タスクが実行中なので何もしない。正常に完了したらloadTaskにnullが設定される
                        return;
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                    videoView.start();
                    // updateSubtitle reads subtitles.get(currentIndex), so it is started only when
                    // at least one subtitle was loaded; message 2 is posted only by updateSubtitle
                    // itself, so the list is non-empty there too.
                    if (subtitleController.subtitles.size() > 0) {
                        subtitleController.updateSubtitle();
                    }
                    break;
                case 2:
                    subtitleController.updateSubtitle();
                    break;
            }
        }
    };

    /**
     * 再生を停止し、結果コードを設定してActivityを閉じる。
     *
     * @param resultCode アクティビティを閉じるときに設定する結果コード
     */
    public final void exitWithResult(int resultCode) {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        // Removing message 2 ends the subtitle loop, which otherwise reposts itself.
        uiHandler.removeMessages(2);
        subtitleView.setVisibility(View.INVISIBLE);

        // The decrypted copies of the video and subtitle files are deleted on every exit through
        // this method.
        if (videoPath != null) {
            MGViewerUtil.deleteIfEncrypted(videoPath, fileManager);
        }
        if (subtitlePath != null) {
            MGViewerUtil.deleteIfEncrypted(subtitlePath, fileManager);
        }

        // このActivityの終了。結果コードを設定する
        setResult(resultCode);
        finish();
    }

    /**
     * アクティビティ実行開始処理。
     * 動画ファイルの読み込み処理と再生制御の定義処理等を行う。
     *
     * @param savedInstanceState 自身が直前に破壊された時の状態を格納したBundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        // コンテンツ情報の取得
        PBApplication cApp = (PBApplication) this.getApplication();
        fileManager = cApp.getMGFileManager();
        contentsManager = cApp.getMGPurchaseContentsManager();
        // These two values are passed to prepareContent for decryption.
        contentDirectory = cApp.getDid();
        resourceDirectory = cApp.getAppDeviceId();

        // コンテンツ削除関連
        if (contentsManager.getCurrentContentsInfo() == null) {
            // 念のため。
            finish();
            return;
        }
        contentChecker = new ContentCheckUtil.ContentCheckUtilForViewer(this,
                fileManager,
                contentsManager,
                contentsManager.getCurrentContentsInfo().contentPath);
        // If the content is deleted while the video is shown, the activity closes with result code
        // 3.
        contentChecker.listener = new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
            @Override
            public void onDeleteFinished() {
                exitWithResult(3);
            }
        };

        WindowUtil.setupWindow(this.getWindow(), true);

        videoView = (VideoView) findViewById(R.id.VideoView01);
        // コントロールバーの接続
        MediaController controler = new MediaController(this);
        videoView.setMediaController(controler);

        progressBar = (CustomProgressBarLayout) findViewById(R.id.ProgressBar01);
        subtitleView = (TextView) findViewById(R.id.video_sub);

        subtitleController = new MGVideoSubtitleController();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // ビデオを開く準備ができた時のハンドラ
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Replacing any pending message 1 leaves a single start, 200 ms after the latest
                // trigger.
                uiHandler.removeMessages(1);
                uiHandler.sendEmptyMessageDelayed(1, 200);
            }
        });

        // 再生モード 1:1回再生 2:繰り返し再生
        final int playMode = getIntent().getIntExtra("playmode", 1);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // ビデオの再生が完了した時のハンドラ
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A current position of -1 at completion is treated as a failure and closes with
                // -1.
                if (mp.getCurrentPosition() == -1) {
                    // 止まった時はエラーとする
                    exitWithResult(-1);
                    return;
                }

                // playMode 1 closes the activity and 2 seeks to the start and plays again; any
                // other value leaves the player stopped at the end.
                if (1 == playMode) {
                    //1回再生
                    exitWithResult(-1);
                } else if (2 == playMode) {
                    //繰り返し再生
                    mp.seekTo(0);
                    mp.start();
                }
            }
        });
        // 動画再生しているのにスリープしてしまうのを防ぐ
        videoView.setKeepScreenOn(true);

        subtitlePath = getIntent().getStringExtra("subtitle_fname");
        videoPath = getIntent().getStringExtra("fname");
        if (videoPath == null) {
            // パスが指定されてない時は、このアクティビティを終了する
            exitWithResult(-1);
            return;
        }

        // Anything containing "://" is handed over as a URI without preparation.
        if (videoPath.indexOf("://") != -1) {
            // スキーム付きのURIの場合
            videoView.setVideoURI(Uri.parse(videoPath));
        } else {
            // ファイル設定
            if (MGViewerUtil.deleteStaleFile(videoPath, fileManager)) {
                // This drops the extension but keeps the dot, so "a/b.mp4" becomes "a/b.", the
                // path passed to prepareContent and later to setVideoPath.
                videoPath = videoPath.substring(0, videoPath.lastIndexOf(".") + 1);
                loadTask = new AsyncTask<Void, Void, Integer>() {
                    @Override
                    public Integer doInBackground(Void... params) {
                        // The subtitle's prepare result is ignored; only the video result decides
                        // success.
                        if (subtitlePath != null) {
                            MGViewerUtil.prepareContent(subtitlePath, fileManager,
                                    contentsManager, contentChecker, contentDirectory, resourceDirectory);
                        }
                        return MGViewerUtil.prepareContent(videoPath, fileManager,
                                contentsManager, contentChecker, contentDirectory, resourceDirectory);
                    }

                    @Override
                    public void onPostExecute(Integer result) {
                        // Result 0 loads subtitles, sets the video and posts the start message.
                        // Result 2 leaves the activity open with loadTask still set, so message 1
                        // never starts playback, and any other result closes with -1.
                        if (result == 0 && !isCancelled()) {
                            if (subtitlePath != null) {
                                subtitleController.loadSubtitles(subtitlePath);
                            }
                            videoView.setVideoPath(videoPath);

                            // loadTask is cleared before message 1 is posted, so the handler's
                            // guard lets it through.
                            loadTask = null;
                            uiHandler.removeMessages(1);
                            uiHandler.sendEmptyMessageDelayed(1, 200);
                        } else if (result != 2) {
                            // 2以外のエラー時は終了する
                            loadTask = null;
                            exitWithResult(-1);
                        }
                    }

                    @Override
                    public void onCancelled() {
                        loadTask = null;
                        exitWithResult(-1);
                    }
                };
                loadTask.execute((Void) null);
                // Returning here skips the synchronous subtitle preparation below, since the task
                // already handles the subtitle.
                return;
            }
            videoView.setVideoPath(videoPath);
        }

        // Runs only when the video needed no loading, and prepares the subtitle on the UI thread;
        // result 2 plays on without subtitles, and any other nonzero result closes with -1.
        if (subtitlePath != null) {
            // 字幕ファイル設定
            int result = 0;
            if (MGViewerUtil.deleteStaleFile(subtitlePath, fileManager)) {
                result = MGViewerUtil.prepareContent(subtitlePath, fileManager, contentsManager, contentChecker, contentDirectory, resourceDirectory);
            }
            if (result == 0) {
                subtitleController.loadSubtitles(subtitlePath);
            } else if (result != 2) {
                exitWithResult(-1);
            }
        }
    }

    /**
     * 一時停止処理。
     * 読み込み中であれば読み込みをキャンセルし、そうでなければ再生を終了する。
     * その後、音声のミュートを解除する。
     */
    @Override
    public void onPause() {
        super.onPause();
        boolean cancelled = false;
        // A running load is cancelled and the exit is left to onCancelled; in every other state
        // the activity closes at once. The music stream is unmuted in both branches.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(false);
            cancelled = true;
        }
        // 音声ミュート解除
        if (cancelled) {
            ((AudioManager) getSystemService("audio")).setStreamMute(AudioManager.STREAM_MUSIC, false);
        } else {
            exitWithResult(-1);
            ((AudioManager) getSystemService("audio")).setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewerUtil.sendRestartRenderingBroadcast(this);
    }

    /**
     * Shows subtitles over the video: loadSubtitles fills subtitles sorted by start time, and
     * updateSubtitle is called through uiHandler message 2 whenever the shown text may next
     * change.
     */
    public class MGVideoSubtitleController {
        public class SubtitleItem {
            // ミリ秒
            public int startTime;
            public int endTime;
            public String text;

            public SubtitleItem(int startTime, int endTime, String text) {
                this.startTime = startTime;
                this.endTime = endTime;
                this.text = text;
            }
        }

        public final ArrayList<SubtitleItem> subtitles;
        /**
         * currentIndex is the subtitle last matched; lastPosition lets updateSubtitle detect a
         * backward seek.
         */
        public int currentIndex;
        public int lastPosition;

        public MGVideoSubtitleController() {
            subtitles = new ArrayList<>();
            currentIndex = 0;
            lastPosition = 0;
        }

        /**
         * Reads blocks of three lines (an unused first line, a timing line and the first text
         * line), then appends following lines up to an empty one. A file that ends inside the
         * first three lines of a block drops that block, and a timing line that fails to parse
         * stops reading but keeps the earlier items.
         */
        public void loadSubtitles(String path) {
            FileReader fr;
            try {
                fr = new FileReader(path);
                BufferedReader br = new BufferedReader(fr);
                String[] lines = new String[3];
                String line;
                while (true) {
                    final int linesLength = lines.length;
                    int i = 0;
                    while (i < linesLength) {
                        lines[i] = br.readLine();
                        if (lines[i] == null) {
                            break;
                        }
                        i++;
                    }
                    if (i < linesLength) {
                        break;
                    }
                    // 空行までを1つの字幕の本文とする
                    line = lines[2];
                    String ln;
                    for (ln = br.readLine(); ln != null && ln.length() > 0; ln = br.readLine()) {
                        line = line + "\n" + ln;
                    }
                    try {
                        // The timing line is split at "->"; e.g. "00:00:01,500->00:00:04,000"
                        // gives 1500 and 4000 ms.
                        String[] tmp = lines[1].split("\\Q->\\E");
                        int start = parseTimestamp(tmp[0].trim());
                        int last = parseTimestamp(tmp[1].trim());
                        subtitles.add(new SubtitleItem(start, last, line));
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                    // ファイル末尾まで読み取った時点でループ終わり
                    if (ln == null) {
                        break;
                    }
                }
                fr.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Listにセットしている順番で再生させているため、時間順に並び替え
            Collections.sort(subtitles, new Comparator<Object>() {
                @Override
                public int compare(Object object, Object object2) {
                    SubtitleItem s1 = (SubtitleItem) object;
                    SubtitleItem s2 = (SubtitleItem) object2;
                    if (s1.startTime == s2.startTime) return 0;
                    else if (s1.startTime < s2.startTime) return -1;
                    else return 1;
                }
            });
        }

        /**
         * Expects hours, minutes, seconds and milliseconds separated by ':' or ','; "01:02:03,456"
         * gives 3600000 + 120000 + 3000 + 456 = 3723456 ms, and fewer than four fields throws.
         */
        public final int parseTimestamp(String timestamp) {
            String[] tms = timestamp.split(":|,");
            int time = Integer.parseInt(tms[0]) * 60 * 60 * 1000
                    + Integer.parseInt(tms[1]) * 60 * 1000
                    + Integer.parseInt(tms[2]) * 1000
                    + Integer.parseInt(tms[3]);
            return time;
        }

        // 字幕の表示、非表示とタイミングを調整する
        public void updateSubtitle() {
            int position = videoView.getCurrentPosition();
            int disappear = 0;
            // 再生位置が戻ったら最初から字幕を探す
            if (position < lastPosition) {
                currentIndex = 0;
            }
            SubtitleItem sub = subtitles.get(currentIndex);
            int time = sub.startTime - position;

            // Advances past subtitles that have already started until the next one lies ahead;
            // time becomes the wait until the current one ends if it is still shown, otherwise
            // until the next start. With A at 1000–3000 and B at 5000–7000, position 2000 shows A
            // and calls again in 1000 ms, while 4000 hides A and waits 1000 ms for B.
            while (time < 0 && currentIndex < subtitles.size() - 1) {
                SubtitleItem sub0 = subtitles.get(currentIndex + 1);
                time = sub0.startTime - position;
                if (time > 0) {
                    if (position < sub.endTime) {
                        // 現在の字幕の表示中なら、その終了までの時間を待つ
                        time = sub.endTime - position;
                    }
                }
                if (time >= 0) break;
                currentIndex++; //順番に各タイミングを見て再生時間を次の字幕まで進める
                sub = sub0;
            }
            // Past the last start, the last subtitle stays until its end and is then hidden.
            if (time < 0) {
                // 最後の字幕の開始時刻を過ぎている場合
                if (position < sub.endTime) {
                    time = sub.endTime - position;
                } else { // 次の字幕が無く、すでに終了した場合
                    disappear = 1;
                }
            } else {
                if (position > sub.endTime || position < sub.startTime) {
                    // 字幕表示時間が終了して次の字幕のインターバルまで
                    disappear = 1;
                }
            }
            lastPosition = position;
            if (disappear != 0) {
                subtitleView.setText("");
                subtitleView.setBackgroundColor(transparentColor);
            } else {
                subtitleView.setText(sub.text);
                subtitleView.setBackgroundColor(subtitleBackgroundColor);
            }
            // When no future change is known, or while paused, the check repeats every second.
            if (time < 0 || !videoView.isPlaying()) {
                time = 1000;
            }
            uiHandler.sendEmptyMessageDelayed(2, time);
        }
    }
}

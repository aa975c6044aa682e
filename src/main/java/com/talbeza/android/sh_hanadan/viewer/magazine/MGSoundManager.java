/*
 * Plays up to two sound channels, primary and secondary, each a MediaPlayer paired with an
 * MGSoundItem that records its file, play count and active time window. Callers write the pending
 * fields of soundHandler and then call postCommand. The handler reads those fields when the
 * message arrives and hands the real work to executor, so playing, stopping and position checks
 * run off the handler thread. Stopping never halts a player at once: stopPlayer clears the channel
 * field and hands the player to fadeOut, which lowers its volume on a separate timer thread and
 * then releases it. onCompletion counts down the remaining plays and restarts or stops the player,
 * and stopAll stops both channels before shutting the executor down.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.viewer.common.ContentCheckUtil;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 効果音再生・制御用クラス
 */
public class MGSoundManager implements MediaPlayer.OnCompletionListener {
    /**
     * Receives command messages on the Looper of the thread that built it and turns each into a
     * task on executor. postCommand sends only a message id, so the pending fields carry the
     * arguments; they are read inside the task when it runs, and a later write made before then
     * replaces earlier values.
     */
    public class SMHandler extends Handler {
        // false の間はメッセージを受けても何もしない
        public volatile boolean enabled = false;
        public volatile int pendingPosition;
        public volatile String pendingPath;
        public volatile int pendingLoops;
        public volatile int pendingStart;
        public volatile int pendingEnd;
        public volatile String pendingSecondaryPath;
        public volatile int pendingSecondaryLoops;
        public volatile int pendingSecondaryStart;
        public volatile int pendingSecondaryEnd;

        /**
         * 設定されている Handler で処理される予定のメッセージを削除する。
         *
         * @param sHandler 設定されている Handler
         * @param what     Message オブジェクトから取得できる User-defined な整数
         */
        public static void cancelMessage(SMHandler sHandler, int what) {
            if (sHandler.hasMessages(what)) {
                sHandler.removeMessages(what);
            }
        }

        /**
         * 設定されている Handler に、 delay ミリ秒後に Message を追加する。
         *
         * @param sHandler 設定されている Handler
         * @param what     Message オブジェクトから取得できる User-defined な整数
         * @param delay    遅らせるミリ秒
         */
        public static void scheduleMessage(SMHandler sHandler, int what, long delay) {
            Message message = sHandler.obtainMessage(what);
            sHandler.sendMessageDelayed(message, delay);
        }

        /**
         * メッセージを受信したら、この機能が動く。
         *
         * @param msg 受信されるメッセージ
         */
        @Override
        public void handleMessage(Message msg) {
            // 無効化されている間は、なにもしない
            if (!enabled) {
                return;
            }
            // The field is read once here; when no executor is set, every command is dropped.
            ExecutorService mgExecutor = executor;
            if (mgExecutor == null) {
                return;
            }
            switch (msg.what) {
                case MSG_CHANGE_PRIMARY: // 予約された本再生音を再生する
                    mgExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The old primary is stopped before primaryItem is replaced, because
                            // stopPlayer reads primaryItem.path to delete the prepared copy of the
                            // previous file.
                            stopPlayer(primaryPlayer);
                            primaryItem = createItem(pendingPath, pendingLoops, pendingStart, pendingEnd);
                            primaryPlayer = play(MGSoundManager.this, primaryItem);
                        }
                    });
                    break;
                case MSG_CHANGE_SECONDARY: // 予約された補助再生音を再生する
                    mgExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // 再度SEが指定されている場合は停止も開始もしない
                            boolean reloading = isChannelPlaying(2)
                                    && secondaryItem.path.equals(pendingSecondaryPath);
                            // When the same path is already playing on channel 2, the player keeps
                            // running and only secondaryItem is replaced, so the new loop count
                            // and time window apply to the current playback.
                            if (!reloading) {
                                stopPlayer(secondaryPlayer);
                            }
                            secondaryItem = createItem(pendingSecondaryPath, pendingSecondaryLoops, pendingSecondaryStart, pendingSecondaryEnd);
                            if (!reloading) {
                                secondaryPlayer = play(MGSoundManager.this, secondaryItem);
                            }
                        }
                    });
                    break;
                case MSG_SOUND_CHANGE_STATE: // 再生時間による効果音の切り替え指示
                    // The position is taken from pendingPosition when the message is handled and
                    // kept in SeChangeState for the task.
                    mgExecutor.execute(new SeChangeState(pendingPosition));
                    break;
                case MSG_STOP_PRIMARY:
                    mgExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            stopPlayer(primaryPlayer);
                        }
                    });
                    break;
                case MSG_STOP_SECONDARY:
                    mgExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            stopPlayer(secondaryPlayer);
                        }
                    });
                    break;
                case MSG_EXIT_THREAD: // 音再生に使用しているExecutorを終了する
                    // shutdown lets tasks already queued, such as the stops posted just before by
                    // stopAll, finish; clearing executor turns every later message into a no-op.
                    mgExecutor.shutdown();
                    executor = null;
                    break;
            }
        }
    }

    /**
     * Stops each playing channel whose item window no longer covers the given playback position;
     * it posts stop commands rather than stopping directly, so each stop runs as a later executor
     * task.
     */
    public class SeChangeState implements Runnable {
        public final int position;

        public SeChangeState(int currentPosition) {
            position = currentPosition;
        }

        @Override
        public void run() {
            // isPositionInRange is true when the position lies outside the window, e.g. with a
            // window of 1000–3000 a position of 4000 stops the channel and 2000 keeps it.
            if (isChannelPlaying(1) && isPositionInRange(MGSoundManager.this, primaryItem, position)) {
                postCommand(MSG_STOP_PRIMARY, 0);
            }
            if (isChannelPlaying(2) && isPositionInRange(MGSoundManager.this, secondaryItem, position)) {
                postCommand(MSG_STOP_SECONDARY, 0);
            }
        }
    }

    // Handler側から受け取るMessageのID
    private static final int MSG_CHANGE_PRIMARY = 1;
    private static final int MSG_STOP_PRIMARY = 2;
    private static final int MSG_CHANGE_SECONDARY = 3;
    private static final int MSG_STOP_SECONDARY = 4;
    private static final int MSG_EXIT_THREAD = 5;
    private static final int MSG_SOUND_CHANGE_STATE = 6;

    /**
     * Supplies the file manager, content manager and ids used to prepare encrypted sound files,
     * and the context passed to setDataSource.
     */
    public MGViewerActivity viewerActivity;

    /**
     * A null player means the channel is idle; stopPlayer clears the player but leaves the item
     * set.
     */
    public volatile MediaPlayer primaryPlayer = null;
    public volatile MediaPlayer secondaryPlayer = null;
    public volatile MGSoundItem primaryItem = null;
    public volatile MGSoundItem secondaryItem = null;

    /**
     * Runs all channel work; while it is null, soundHandler ignores commands.
     */
    public ExecutorService executor = null;

    /**
     * 音の再生用の単一スレッドを作る (プロセスの終了を妨げないデーモンスレッド)
     */
    public ThreadFactory newThreadFactory() {
        // Threads from this factory are daemons, so a pending sound task does not keep the process
        // alive.
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "MGSoundManager");
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    // fade処理を行うタイマー
    public ScheduledExecutorService fadeExecutor = null;
    // 現在フェードアウト中のMediaPlayer
    public final Set<MediaPlayer> fadingPlayers = new HashSet<>();
    // fadingPlayers / fadeExecutor にアクセスする際のLock
    public final Object fadeLock = new Object();

    public volatile boolean active = false;
    public final ContentCheckUtil.ContentCheckUtilForViewer contentChecker;

    public SMHandler soundHandler;

    public MGSoundManager(MGViewerActivity activity) {
        viewerActivity = activity;

        // The handler binds to the constructing thread's Looper, so the manager has to be built on
        // a thread that has one, such as the UI thread.
        soundHandler = new SMHandler();
        soundHandler.enabled = true;
        // コンテンツ削除完了時はViewerActivityを終了させる
        contentChecker = new ContentCheckUtil.ContentCheckUtilForViewer(viewerActivity,
                viewerActivity.fileManager,
                viewerActivity.purchaseContentsManager,
                viewerActivity.contentId);
        // When the content checker reports deletion, the viewer activity is closed.
        contentChecker.listener = new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
            @Override
            public void onDeleteFinished() {
                viewerActivity.finish();
            }
        };
    }

    /**
     * 指定されたチャンネルの音声が再生中かを返す。
     *
     * @param n 指定するチャンネル番号
     * @return true: 再生中　false: 再生終了
     */
    public boolean isChannelPlaying(int n) {
        // Any n other than 2 selects the primary channel.
        MediaPlayer player = n == 2 ? secondaryPlayer : primaryPlayer;
        return player != null && player.isPlaying();
    }

    /**
     * 全ての音声を停止する。
     */
    public synchronized void stopAll() {
        // Stops are posted only for channels that are playing; MSG_EXIT_THREAD goes last with the
        // same zero delay, so the handler delivers it after them and the executor shuts down only
        // once the stop tasks are queued.
        if (isChannelPlaying(1)) {
            postCommand(MSG_STOP_PRIMARY, 0);
        }
        if (isChannelPlaying(2)) {
            postCommand(MSG_STOP_SECONDARY, 0);
        }
        postCommand(MSG_EXIT_THREAD, 0);
    }

    /**
     * 指定されたMediaPlayerをフェードアウトする。
     * 0.05秒おきに、Volumeを5%ずつフェードアウトする
     *
     * @param player 指定するMediaPlayer
     * @param level  現在のVolume(％指定)
     * @param repeat 次のフェード処理にそのまま引き継がれるフラグ
     */
    public final void fadeOut(final MediaPlayer player, final int level, final boolean repeat) {
        // Creation, scheduling and shutdown of fadeExecutor all happen under fadeLock, so a fade
        // started while the last one is ending either finds the old executor still running or
        // builds a new one.
        synchronized (fadeLock) {
            if (fadeExecutor == null) {
                fadeExecutor = Executors.newSingleThreadScheduledExecutor();
            }
            // Adding a player that is already fading leaves the set unchanged.
            fadingPlayers.add(player);
            fadeExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    boolean playerStopped = true;
                    // Each step lowers the level by 5 every 50 ms; from 100 that gives 95, 90 … 5,
                    // and the twentieth step reaches 0, so a fade lasts about one second before
                    // the player is reset and released.
                    int newLevel = level - 5;
                    if (newLevel > 0) {
                        playerStopped = false;
                        float tmp = newLevel / 100f;
                        player.setVolume(tmp, tmp);
                        // repeat does not change the fade; it is handed unchanged to the next
                        // step.
                        if (repeat) {
                            fadeOut(player, newLevel, true);
                        } else {
                            fadeOut(player, newLevel, false);
                        }
                    } else {
                        player.reset();
                        player.release();
                    }
                    // Only the final step removes the player, and the executor is shut down once
                    // no player is left fading, so the timer thread ends after the last fade.
                    if (playerStopped) {
                        synchronized (fadeLock) {
                            fadingPlayers.remove(player);
                            if (fadingPlayers.size() == 0) {
                                fadeExecutor.shutdown();
                                fadeExecutor = null;
                            }
                        }
                    }
                }
            }, 50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 音声変更の指示。同じコマンドの予約済みメッセージを取り消してから、新しく予約する。
     *
     * @param command 音声制御コマンドID
     * @param param   実行までの遅延時間(ミリ秒)
     */
    public void postCommand(int command, int param) {
        // Cancelling first keeps at most one queued message per command id, so a burst of requests
        // collapses to the last one; e.g. two calls with 500 ms sent 100 ms apart run once, 500 ms
        // after the second.
        SMHandler.cancelMessage(soundHandler, command);
        SMHandler.scheduleMessage(soundHandler, command, param);
    }

    /**
     * 再生指示。再生トラックを作成する。
     *
     * @param completeFileName プレイヤーに設定する音声ファイルパス
     * @param times            音声の繰り返し回数 ループ再生時は-1
     * @param startMillis      音声再生開始時間のミリ秒指定
     * @param endMillis        音声再生終了時間のミリ秒指定
     * @return 作成された再生トラック
     */
    public final synchronized MGSoundItem createItem(String completeFileName, int times, int startMillis, int endMillis) {
        MGSoundItem result = new MGSoundItem();
        result.path = completeFileName;

        // times -1 becomes a looping item with a count of 1; any other count is stored in volume,
        // which onCompletion decrements, while play uses isPlaying as the looping flag.
        if (times == -1) {
            result.volume = 1;
            result.isPlaying = true;
        } else {
            result.volume = times;
            result.isPlaying = false;
        }

        result.startTime = startMillis;
        result.endTime = endMillis;
        return result;
    }

    /**
     * 再生処理。作成されたトラックを再生する。
     *
     * @param manager この効果音管理マネージャクラスの呼び出し元
     * @param item    プレイヤーに設定する音声ファイルの情報
     * @return 作成されたメディアプレイヤー
     */
    public static MediaPlayer play(MGSoundManager manager, MGSoundItem item) {
        MediaPlayer mediaPlayer = null;
        Uri path;

        // This takes the same lock as stopPlayer and createItem, so a player is not built while a
        // channel is being stopped.
        synchronized (manager) {
            try {
                path = Uri.parse(item.path);
                // For file URIs, when deleteStaleFile returns true the file is prepared into the
                // same path without its extension, and playback switches to that copy, which
                // stopPlayer deletes later.
                if (path.getScheme().equals("file")) {
                    //ファイルパス
                    if (MGViewerUtil.deleteStaleFile(path.getPath(), manager.viewerActivity.fileManager)) {
                        String outPath = MGViewerUtil.stripExtension(path.getPath());
                        if (MGViewerUtil.prepareContent(outPath, manager.viewerActivity.fileManager,
                                manager.viewerActivity.purchaseContentsManager, manager.contentChecker,
                                manager.viewerActivity.did, manager.viewerActivity.deviceId) != 0) {
                            // 暗号化音声ファイルの復号化を試みたが失敗したときは、再生失敗とする。
                            return null;
                        }
                        path = Uri.parse("file://" + outPath);
                    }
                }
                // Any exception from here on, or from a path with no scheme above, releases the
                // half-built player, and the method returns null, leaving the channel idle.
                mediaPlayer = new MediaPlayer();
                // The manager is the completion listener, so onCompletion sees every player built
                // here.
                mediaPlayer.setOnCompletionListener(manager);
                mediaPlayer.setDataSource(manager.viewerActivity, path);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setLooping(item.isPlaying);
                // prepare() blocks the calling thread until the data is ready; play is called from
                // executor tasks.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
        return mediaPlayer;
    }

    /**
     * 停止処理。指定されたトラックをフェードアウトして停止する。
     *
     * @param player 再生中のプレイヤー
     */
    public final synchronized void stopPlayer(MediaPlayer player) {
        if (player == null) {
            return;
        }

        // Identity with secondaryPlayer decides the channel; any other player is handled as the
        // primary one. Clearing the field before the fade ends makes onCompletion ignore the
        // fading player, and the prepared copy, named by the item path without its extension, is
        // deleted right away.
        if (secondaryPlayer == player) {
            fadeOut(player, 100, true);
            secondaryPlayer = null;

            String fname = MGViewerUtil.stripExtension(Uri.parse(secondaryItem.path).getPath());
            MGFileManager.delete(fname);
        } else {
            fadeOut(player, 100, false);
            primaryPlayer = null;

            String fname = MGViewerUtil.stripExtension(Uri.parse(primaryItem.path).getPath());
            MGFileManager.delete(fname);
        }
    }

    /**
     * 再生した音を処理する。
     * 本再生で再生する音を切り分けたため、処理した音が本再生か補助再生かを分ける。
     *
     * @param mp 再生完了した音
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        MGSoundItem item;
        // The current channel fields select the item; players already handed to fadeOut are in
        // neither field.
        if (secondaryPlayer == mp) {
            item = secondaryItem;
        } else if (primaryPlayer == mp) {
            item = primaryItem;
        } else {
            // フェードアウト中のプレイヤーは fadeOut が解放する
            return;
        }

        // volume holds the plays left: an item made with times 3 restarts at 2 and at 1 and stops
        // at 0, three plays in all, while times 0 or 1 plays once.
        item.volume--;
        if (0 < item.volume) {
            mp.start();
        } else {
            stopPlayer(mp);
        }
    }

    /**
     * True when the position falls outside the item window, which SeChangeState treats as the
     * signal to stop. If endTime is before startTime, it is true after startTime or before
     * endTime; e.g. with start 5000 and end 2000, positions 6000 and 1000 give true and 3000 gives
     * false.
     */
    public static boolean isPositionInRange(MGSoundManager manager, MGSoundItem item, int position) {
        // manager is only checked for null; none of its state is read.
        Objects.requireNonNull(manager);

        if (item.endTime < item.startTime) {
            // 終了時間が開始時間より前に指定されている場合
            if (position > item.startTime || item.endTime > position) {
                return true;
            }
        } else {
            if (item.endTime < position || position < item.startTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * The manager argument is not stored, and unlike newThreadFactory the thread gets no name and
     * no daemon flag.
     */
    public static class LowPriorityThreadFactory implements ThreadFactory {
        public LowPriorityThreadFactory(MGSoundManager manager) {
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // Threads made here run at the lowest priority.
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }
}

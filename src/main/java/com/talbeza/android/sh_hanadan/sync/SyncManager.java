/*
 * Runs each sync type's target on one background HandlerThread, with at most one run per type at a
 * time, and reports start and end to that type's observers on the main thread. requestSync is the
 * single path into a run: under the SyncManager monitor it checks the running, paused and
 * scheduled state, then posts SYNC_START and posts target.sync to the sync thread. The target's
 * first onResult leads to onSyncFinished, which releases the type, posts SYNC_END and may schedule
 * the next periodic run. Scheduled runs are uptime stamps that runDueSyncs turns into requestSync
 * calls.
 */
package com.talbeza.android.sh_hanadan.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * 同期マネージャ。
 *
 * 同期種別(SyncConfig.SyncType)ごとに、SyncConfig の同期対象を同期用スレッドで実行し、開始と終了を
 * その種別の Observer に SyncNotifyData で通知する(通知はメインスレッド)。
 * 同じ種別の同期は同時に1つだけ。定期同期は同期対象の isEnabled / getInterval(秒)に従って予約する。
 */
public class SyncManager {

    /**
     * 同期対象が SyncManager に問い合わせるためのインタフェース(同期対象ごとに1つ)
     */
    public interface SyncManagerRequestInterface {
        /** この同期対象が扱わない種別の同期が実行中なら true */
        boolean isBusy();

        /** 同期が一時停止中なら true */
        boolean isSyncSuspended();

        /** type の同期の中止が要求されていれば true */
        boolean isCancelRequested(SyncConfig.SyncType type);

        Context getContext();
    }

    public final Context context;

    public MGPurchaseContentsManager purchaseContentsManager;
    public MGDatabaseManager databaseManager;
    public MGAccountManager accountManager;
    public MGDownloadManager downloadManager;
    public MGDownloadServiceManager downloadServiceManager;
    public MGFileManager fileManager;
    public NetworkConnection networkConnection;
    public String did;

    /** true の間は(強制指定の無い)同期を開始しない。予約された同期は再開時に実行する */
    public volatile boolean paused = true;
    /** 起動時の同期開始を済ませたか (PBApplication が設定) */
    public boolean started = false;

    /**
     * Within this class every read and write of running, cancelRequested, scheduled, intervals and
     * lastSyncTimes holds the SyncManager monitor, since these EnumSet and EnumMap objects are
     * used from the sync thread, the main thread and callers.
     */
    public final Set<SyncConfig.SyncType> running = EnumSet.noneOf(SyncConfig.SyncType.class);
    /**
     * A type enters this set only through stopSync or cancelSync while it is running, and both
     * requestSync and onSyncFinished remove it, so a cancel request does not carry into the next
     * run.
     */
    public final Set<SyncConfig.SyncType> cancelRequested = EnumSet.noneOf(SyncConfig.SyncType.class);
    /** 予約された同期の実行時刻 (SystemClock.uptimeMillis) */
    public final Map<SyncConfig.SyncType, Long> scheduled = new EnumMap<>(SyncConfig.SyncType.class);
    /** setSyncInterval で指定された定期同期の間隔(秒)。無ければ同期対象の getInterval */
    public final Map<SyncConfig.SyncType, Integer> intervals = new EnumMap<>(SyncConfig.SyncType.class);
    /** 最後に同期が終わった時刻 (System.currentTimeMillis) */
    public final Map<SyncConfig.SyncType, Long> lastSyncTimes = new EnumMap<>(SyncConfig.SyncType.class);

    /**
     * The constructor puts one SyncObservable here for every SyncType, so the lookups in
     * notifyState and the observer methods find an entry for any non-null type.
     */
    public final Map<SyncConfig.SyncType, SyncObservable> observables = new EnumMap<>(SyncConfig.SyncType.class);

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Handler syncHandler;

    public SyncManager(Context context) {
        this.context = context;
        for (SyncConfig.SyncType type : SyncConfig.SyncType.values()) {
            observables.put(type, new SyncObservable());
        }
        // SyncConfig.targets is static, so each target ends up bound to the request interface of
        // the SyncManager constructed last.
        for (SyncTargetBase target : SyncConfig.targets) {
            target.setRequestInterface(new RequestInterface(target));
        }
    }

    public static class SyncObservable extends Observable {
        public void notifyAll(SyncNotifyData data) {
            setChanged();
            notifyObservers(data);
        }
    }

    public class RequestInterface implements SyncManagerRequestInterface {
        public final SyncTargetBase target;

        public RequestInterface(SyncTargetBase target) {
            this.target = target;
        }

        @Override
        public boolean isBusy() {
            synchronized (SyncManager.this) {
                // Example: with MAIN_SHELF running, a target that only accepts CONTENT gets false
                // from isTargetType and reports busy; with only its own types running it reports
                // not busy.
                for (SyncConfig.SyncType type : running) {
                    if (!target.isTargetType(type)) {
                        return true;
                    }
                }
                return false;
            }
        }

        @Override
        public boolean isSyncSuspended() {
            return paused;
        }

        @Override
        public boolean isCancelRequested(SyncConfig.SyncType type) {
            synchronized (SyncManager.this) {
                return cancelRequested.contains(type);
            }
        }

        @Override
        public Context getContext() {
            return context;
        }
    }

    /**
     * The thread is created once, under the monitor, so concurrent first calls still share one
     * thread; every sync and every delayed runDueSyncs then runs serially on it, and a long sync
     * delays the rest.
     */
    public final synchronized Handler getSyncHandler() {
        if (syncHandler == null) {
            HandlerThread thread = new HandlerThread("SyncManager", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            syncHandler = new Handler(thread.getLooper());
        }
        return syncHandler;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ・同期の要求

    /**
     * type の同期を開始する。
     *
     * @param force true なら一時停止中でも開始する
     * @return 開始した場合 true。実行中(RESULT_NG_ALREADY_STARTED を通知)・一時停止中・同期対象が無い場合は false
     */
    public boolean requestSync(final SyncConfig.SyncType type, boolean force) {
        final SyncTargetBase target = SyncConfig.getTarget(type);
        // With no target, nothing is notified and nothing is scheduled.
        if (target == null) {
            return false;
        }
        synchronized (this) {
            // A repeat request while the type runs posts SYNC_START with RESULT_NG_ALREADY_STARTED
            // and leaves any scheduled entry in place.
            if (running.contains(type)) {
                notifyState(type, SyncNotifyData.State.SYNC_START, SyncNotifyData.Result.RESULT_NG_ALREADY_STARTED, null);
                return false;
            }
            // From here this request replaces any pending scheduled run of the type; the periodic
            // one is set again when this run ends.
            scheduled.remove(type);
            if (paused && !force) {
                // 再開時に実行する
                scheduled.put(type, SystemClock.uptimeMillis());
                return false;
            }
            running.add(type);
            cancelRequested.remove(type);
        }
        // This is posted before the sync runnable, and END can only be posted after the target has
        // run, so on the main handler a run's SYNC_START is always delivered before its SYNC_END.
        notifyState(type, SyncNotifyData.State.SYNC_START, SyncNotifyData.Result.RESULT_OK, null);
        getSyncHandler().post(new Runnable() {
            @Override
            public void run() {
                // 結果の通知は1回だけ受け付ける(同期対象が例外を投げた場合は RESULT_NG とする)
                SyncTargetBase.SyncTargetListener listener = new SyncTargetBase.SyncTargetListener() {
                    // The flag is guarded by the listener's own monitor, so when a target reports
                    // twice, or reports and then throws, only the first result reaches
                    // onSyncFinished.
                    public boolean finished = false;

                    @Override
                    public void onResult(SyncTargetBase.Result result, MGConnectionManager.MGResponse response) {
                        synchronized (this) {
                            if (finished) {
                                return;
                            }
                            finished = true;
                        }
                        onSyncFinished(type, target, result, response);
                    }
                };
                try {
                    target.sync(type, listener);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    // A RuntimeException from sync becomes RESULT_NG with no response, so the type
                    // is released and observers still get SYNC_END.
                    listener.onResult(SyncTargetBase.Result.RESULT_NG, null);
                }
            }
        });
        return true;
    }

    public boolean requestSync(SyncConfig.SyncType type) {
        return requestSync(type, false);
    }

    /** 購入後などのユーザ依存コンテンツリストの同期 */
    public boolean requestSync() {
        return requestSync(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, false);
    }

    public boolean startSync(SyncConfig.SyncType type) {
        return requestSync(type, false);
    }

    public boolean startSync(SyncConfig.SyncType type, boolean force) {
        return requestSync(type, force);
    }

    /**
     * observer を type に登録して同期を開始する。実行中ならその同期の終了が observer に通知される。
     *
     * @return 開始した、または実行中なら true
     */
    public boolean requestStartSyncAndAddObserver(SyncConfig.SyncType type, Observer observer) {
        if (SyncConfig.getTarget(type) == null) {
            return false;
        }
        // The observer is added before the request, so it also receives the SYNC_START that
        // requestSync posts.
        addSyncObserver(observer, type);
        // The request is forced, so it starts even while paused; if the type is already running,
        // requestSync returns false after the already-started notice, and isSyncing still makes
        // this method return true.
        return requestSync(type, true) || isSyncing(type);
    }

    public final void onSyncFinished(SyncConfig.SyncType type, SyncTargetBase target, SyncTargetBase.Result result,
                                     MGConnectionManager.MGResponse response) {
        synchronized (this) {
            // The type is released before SYNC_END is posted, so an observer that reacts to
            // SYNC_END can start the same type again.
            running.remove(type);
            cancelRequested.remove(type);
            lastSyncTimes.put(type, System.currentTimeMillis());
        }
        notifyState(type, SyncNotifyData.State.SYNC_END, SyncNotifyData.toResult(result), response);
        // 定期同期の予約
        if (target.isEnabled()) {
            int interval = getInterval(type, target);
            if (interval > 0) {
                scheduleSync(type, interval);
            }
        }
    }

    public final synchronized int getInterval(SyncConfig.SyncType type, SyncTargetBase target) {
        Integer interval = intervals.get(type);
        // An override from setSyncInterval wins even when it is 0, so after setSyncInterval(type,
        // 0) each finished run schedules no further periodic sync.
        return interval != null ? interval : target.getInterval();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ・予約

    /** seconds 秒後に type の同期を予約する(予約済みなら置き換える) */
    public void scheduleSync(SyncConfig.SyncType type, int seconds) {
        synchronized (this) {
            // The multiply is done in long, so 3,000,000 seconds gives 3,000,000,000 ms without
            // int overflow; a new call overwrites the previous due time.
            scheduled.put(type, SystemClock.uptimeMillis() + seconds * 1000L);
        }
        // Earlier runnables stay posted, and runDueSyncs skips any type whose stored time is still
        // ahead. Example: schedule 60 s, then 300 s; the 60 s runnable fires, sees the 300 s time
        // and does nothing.
        getSyncHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runDueSyncs();
            }
        }, seconds * 1000L);
    }

    /** 定期同期の間隔(秒)を変え、次の同期をその間隔で予約し直す */
    public void setSyncInterval(SyncConfig.SyncType type, int seconds) {
        synchronized (this) {
            intervals.put(type, seconds);
        }
        scheduleSync(type, seconds);
    }

    /** 実行時刻を過ぎた予約を実行する(一時停止中は残す) */
    public void runDueSyncs() {
        long now = SystemClock.uptimeMillis();
        for (SyncConfig.SyncType type : SyncConfig.SyncType.values()) {
            synchronized (this) {
                Long time = scheduled.get(type);
                if (time == null || time > now || paused) {
                    continue;
                }
                // The entry is removed under the lock, and requestSync is called after the lock is
                // released; a type that is still running then gets the already-started notice, and
                // its removed entry is not restored.
                scheduled.remove(type);
            }
            requestSync(type, false);
        }
    }

    /** 起動時に同期しない種別: 予約を外す */
    public synchronized void skipSync(SyncConfig.SyncType type) {
        scheduled.remove(type);
    }

    /** type の予約を外し、実行中なら中止を要求する */
    public synchronized void stopSync(SyncConfig.SyncType type) {
        scheduled.remove(type);
        // A type that is not running only loses its schedule, and no cancel flag is left for a
        // later run.
        if (running.contains(type)) {
            cancelRequested.add(type);
        }
    }

    /** すべての予約を外し、実行中の同期に中止を要求する */
    public synchronized void cancelSync() {
        scheduled.clear();
        // Delayed runnables that were already posted still fire, but with scheduled empty,
        // runDueSyncs finds nothing due.
        cancelRequested.addAll(running);
    }

    /** 最終同期の記録を消し、次の同期で全件を同期させる */
    public void resetLastSync(SyncConfig.SyncType type) {
        synchronized (this) {
            lastSyncTimes.remove(type);
        }
        SyncTargetBase target = SyncConfig.getTarget(type);
        if (target != null) {
            target.resetSyncDates();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ・一時停止と再開

    /** 一時停止を解き、待っていた同期を実行する */
    public void resume() {
        // paused is cleared before runDueSyncs so that due entries are not skipped; entries whose
        // time is still ahead wait for their own delayed runnable.
        paused = false;
        runDueSyncs();
    }

    public void onResume() {
        resume();
    }

    public void start() {
        resume();
    }

    public void restartSync() {
        resume();
    }

    public void refresh() {
        resume();
    }

    /** 実行時刻を過ぎた予約があれば実行する */
    public void updateSyncState() {
        runDueSyncs();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ・状態

    public synchronized boolean isSyncing(SyncConfig.SyncType type) {
        return running.contains(type);
    }

    public boolean isSyncRunning(SyncConfig.SyncType type) {
        return isSyncing(type);
    }

    public boolean isRunning(SyncConfig.SyncType type) {
        return isSyncing(type);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ・Observer

    public final void notifyState(final SyncConfig.SyncType type, SyncNotifyData.State state,
                                  SyncNotifyData.Result result, MGConnectionManager.MGResponse response) {
        final SyncNotifyData data = new SyncNotifyData(type, state, result, response);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread in post order; java.util.Observable calls observers
                // only after setChanged, which notifyAll sets on every call.
                observables.get(type).notifyAll(data);
            }
        });
    }

    public void addSyncObserver(Observer observer, SyncConfig.SyncType type) {
        // java.util.Observable ignores an observer that is already registered for this type and
        // throws NullPointerException for null.
        observables.get(type).addObserver(observer);
    }

    public void addSyncObserver(SyncConfig.SyncType type, Observer observer) {
        addSyncObserver(observer, type);
    }

    public void addObserver(Observer observer, SyncConfig.SyncType type) {
        addSyncObserver(observer, type);
    }

    /** すべての種別に登録する */
    public void addSyncObserver(Observer observer) {
        for (SyncConfig.SyncType type : SyncConfig.SyncType.values()) {
            addSyncObserver(observer, type);
        }
    }

    public void addListener(Observer observer) {
        addSyncObserver(observer);
    }

    public void removeSyncObserver(Observer observer, SyncConfig.SyncType type) {
        observables.get(type).deleteObserver(observer);
    }

    public void removeObserver(Observer observer, SyncConfig.SyncType type) {
        removeSyncObserver(observer, type);
    }

    /** すべての種別から外す */
    public void removeObserver(Observer observer) {
        for (SyncConfig.SyncType type : SyncConfig.SyncType.values()) {
            removeSyncObserver(observer, type);
        }
    }

    public void deleteSyncObserver(Observer observer) {
        removeObserver(observer);
    }
}

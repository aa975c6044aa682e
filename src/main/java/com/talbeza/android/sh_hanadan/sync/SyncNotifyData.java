/*
 * Carries one sync notification as an immutable value: the sync type, whether the sync started or
 * ended, its result and any server response. toResult converts a sync target's result into this
 * class's Result.
 */
package com.talbeza.android.sh_hanadan.sync;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

/**
 * SyncManager が同期種別ごとの Observer に渡す通知データ。
 * 画面側は State と Result の序数でも分岐するため、定数の順番を変えないこと。
 */
public class SyncNotifyData {

    public enum State {
        SYNC_START,
        SYNC_END
    }

    public enum Result {
        RESULT_OK,
        RESULT_OK_NOUPDATE,
        RESULT_NG,
        /**
         * toResult never produces this constant.
         */
        RESULT_NG_ALREADY_STARTED,
        RESULT_NG_BADCONDITION,
        RESULT_NG_WITH_NETWORK,
        RESULT_NG_WITH_DATABASE
    }

    public final SyncConfig.SyncType syncType;
    public final State state;
    public final Result result;
    /** 同期対象が返したサーバ応答(無ければ null) */
    public final MGConnectionManager.MGResponse response;

    /**
     * Stores every argument as given, with no null checks, so any field may be null.
     */
    public SyncNotifyData(SyncConfig.SyncType syncType, State state, Result result,
                          MGConnectionManager.MGResponse response) {
        this.syncType = syncType;
        this.state = state;
        this.result = result;
        this.response = response;
    }

    /** 同期対象の結果を通知の結果に置き換える */
    public static Result toResult(SyncTargetBase.Result result) {
        // Maps each target result to the notification result of the same meaning.
        // RESULT_NG_BAD_CONDITION becomes RESULT_NG_BADCONDITION. RESULT_NG and any unmatched
        // constant fall to RESULT_NG. A null argument throws NullPointerException at the switch.
        switch (result) {
            case RESULT_OK:
                return Result.RESULT_OK;
            case RESULT_OK_NOUPDATE:
                return Result.RESULT_OK_NOUPDATE;
            case RESULT_NG_BAD_CONDITION:
                return Result.RESULT_NG_BADCONDITION;
            case RESULT_NG_WITH_NETWORK:
                return Result.RESULT_NG_WITH_NETWORK;
            case RESULT_NG_WITH_DATABASE:
                return Result.RESULT_NG_WITH_DATABASE;
            default:
                return Result.RESULT_NG;
        }
    }
}

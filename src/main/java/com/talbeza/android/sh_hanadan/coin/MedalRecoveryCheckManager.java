/*
 * Checks the user's coin info for medals whose recovery date has passed and keeps checking until
 * none are waiting. checkRecovery fetches coin info on the handler. If any medal's expireDate has
 * already passed, it fetches the coin info again right away. Otherwise it posts a delayed message
 * for the earliest future date, and that message triggers the fetch when it arrives.
 * GetCoinInfoListener handles the fetched result: it notifies observers, and if a medal still has
 * zero remaining it calls checkRecovery again. The handler field acts as the "check pending" flag,
 * so every path that schedules nothing sets it back to null.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;

/**
 * コイン情報の勲章状態を確認し、復活日時を過ぎた場合にコイン情報を再取得して通知する
 */
public class MedalRecoveryCheckManager extends Observable {
    // コイン情報操作
    public final CoinManager coinManager;
    // 予約制用ハンドラ
    public MedalRecoveryHandler handler = null;

    /**
     * コンストラクタ
     */
    public MedalRecoveryCheckManager(final CoinManager coinManager) {
        // The same manager serves the first requestCoinInfo call and every later getCoinInfo
        // fetch.
        this.coinManager = coinManager;
    }

    /**
     * コイン情報の勲章状態の確認
     * 復活日時を過ぎた勲章がある場合、コイン情報を再取得して通知する
     */
    public void checkRecovery(){
        // A non-null handler means a check is in flight or a timer is waiting, so repeated calls
        // cannot stack timers.
        if (handler != null) {
            // 既にタイマー起動済の場合は、そのまま処理終了
            return;
        }
        // ハンドラを生成
        handler = new MedalRecoveryHandler();

        // new Handler() binds to the calling thread's Looper, so checkRecovery must be called on a
        // thread that has one. Posting runs the request on that thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
               // ユーザコイン情報を取得
                coinManager.requestCoinInfo(new CoinManager.GetCoinInfoListener() {
                    @Override
                    public void onCoinInfo(final CoinManager.CoinManagerResponse managerResponse, final CoinInfo coinInfo) {

                        // コインの取得に失敗した場合は処理終了
                        if (coinInfo == null) {
                            // A failed fetch ends the cycle, and clearing the flag lets a later
                            // checkRecovery start over.
                            handler = null;
                            return;
                        }

                        // 勲章を取得
                        List<CoinInfo.WorkMedalInfo> medalList = null;
                        if (coinInfo.workMedals != null) {
                            // The scan works on a copy of the medal list.
                            medalList = new ArrayList<>(coinInfo.workMedals);
                        }

                        // 勲章がない場合は処理終了
                        if (medalList == null || medalList.isEmpty()) {
                            handler = null;
                            return;
                        }

                        // 次回復活日時の確認
                        Date now = new Date();
                        // For example, at now = 10:00 with medals expiring 12:00 and 11:00,
                        // neither has passed, so 11:00 wins and the delay is 3,600,000 ms. If one
                        // expired at 09:00 instead, the loop would stop there and refetch at once.
                        boolean nextAvailability = false;
                        Date nextAvailabilityDate = null;
                        String nextAvailabilityMedalId = null;
                        for (final CoinInfo.WorkMedalInfo medal : medalList) {
                            Date availabilityDate = null;
                            // 復活日時が取得できるか判定
                            if (medal.expireDate != null) {
                                // 文字列を日付型に変換
                                try {
                                    // If expireDate cannot be parsed, the exception is only
                                    // printed and availabilityDate stays null, so that medal is
                                    // ignored.
                                    availabilityDate = CoinInfo.WorkMedalInfo.dateFormat.parse(medal.expireDate);
                                } catch (final ParseException e) {
                                    e.printStackTrace();
                                }
                            }

                            // 対象日時が取得できない場合は対象外
                            if (availabilityDate == null) {
                                // nop
                            } else if (availabilityDate.compareTo(now) <= 0) {
                                // 復活日時を現在日時が過ぎている場合確定
                                nextAvailability = true;
                                // One passed date is enough to trigger a refetch, so the rest of
                                // the list is not scanned.
                                break;
                            } else if (nextAvailabilityDate == null) {
                                // 復活日時が現在日時より後のものが存在する場合は、その中で一番早い日時を設定
                                nextAvailabilityDate = availabilityDate;
                                // The first future date seeds the running minimum.
                                nextAvailabilityMedalId = medal.medalId;
                            } else if (availabilityDate.compareTo(nextAvailabilityDate) < 0) {
                                // より早い復活日時があれば更新
                                nextAvailabilityDate = availabilityDate;
                                // Only a strictly earlier date replaces the minimum, so on a tie
                                // the first medal's id is kept.
                                nextAvailabilityMedalId = medal.medalId;
                            }
                        }
                        // 復活日時を現在日時が過ぎている場合の処理
                        if (nextAvailability) {
                            // コイン情報の再取得
                            coinManager.getCoinInfo(new GetCoinInfoListener(MedalRecoveryCheckManager.this));
                        } else if (nextAvailabilityMedalId != null) {
                            // 次回復活に関してタイマーセット
                            long delay = nextAvailabilityDate.getTime() - now.getTime();
                            // 次回復活日時に処理する勲章IDを持つメッセージを作成
                            Message msg = handler.obtainMessage(1, nextAvailabilityMedalId);
                            // 次回復活日時まで遅延して送信
                            handler.sendMessageDelayed(msg, delay);
                        } else {
                            // 復活日時を持つ勲章がない場合は、ハンドラをクリアして処理終了
                            handler = null;
                        }
                    }
                });
            }
        });
    }

    /**
     * 予約制に関するMessageを処理するハンドラ
     */
    public class MedalRecoveryHandler extends Handler {
        /**
         * The message's obj (the medal id) is not read. Any message with what 1 just triggers a
         * full refetch.
         */
        @Override
        public void handleMessage(Message msg) {
            int message = msg.what;
            switch (message) {
                case 1:          // 勲章再付与
                    // コイン情報を再取得
                    coinManager.getCoinInfo(new GetCoinInfoListener(MedalRecoveryCheckManager.this));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * コイン情報再取得後の処理を行うコールバック
     */
    private static class GetCoinInfoListener implements CoinManager.GetCoinInfoListener {
        /**
         * This back-reference lets the static listener reset the manager's handler and reach its
         * Observable methods.
         */
        private final MedalRecoveryCheckManager manager;

        public GetCoinInfoListener(MedalRecoveryCheckManager manager) {
            this.manager = manager;
        }
        /**
         * The handler is cleared before the result is checked, so even a failed fetch leaves
         * checkRecovery free to start a new cycle.
         */
        @Override
        public void onCoinInfo(final CoinManager.CoinManagerResponse response, final CoinInfo coinInfo) {
            // 予約情報をクリア
            manager.handler = null;
            // Only an OK response notifies observers or reschedules. Any other result ends the
            // cycle with nothing pending.
            if (response != null && response.result == CoinManager.CoinManagerResult.RESULT_OK) {
                // オブザーバに変更を通知する
                manager.setChanged();
                manager.notifyObservers();
                manager.clearChanged();

                List<CoinInfo.WorkMedalInfo> medalList = null;
                // On an OK response, coinInfo is dereferenced without a null check.
                if (coinInfo.workMedals != null) {
                    medalList = new ArrayList<>(coinInfo.workMedals);
                }
                if (medalList != null) {
                    // 残り復活数が0の勲章があれば、次回復活時チェックの予約
                    boolean hasNoRemaining = false;
                    for (final CoinInfo.WorkMedalInfo medal : medalList) {
                        // A medal with zero remaining still has a recovery to wait for. For
                        // example, remaining values of 2 and 0 trigger a new checkRecovery.
                        if (medal.remaining == 0) {
                            hasNoRemaining = true;
                            break;
                        }
                    }
                    if (hasNoRemaining) {
                        // The handler is already null at this point, so this call passes the guard
                        // and starts a fresh cycle.
                        manager.checkRecovery();
                    }
                }
            }
        }
    }
}

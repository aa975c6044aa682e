/*
 * Opens a full-screen coin test dialog and wires each of its five buttons to a listener that sends
 * one coin request to the given CoinManager. The login, reading and two custom-event buttons share
 * one toast listener, so their bonus results appear as toasts. The reward button instead shows
 * reward info through its own callback. Buttons are looked up after setContentView and show, so
 * the layout must contain every id used here or findViewById returns null.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinManager;

/**
 * デバッグ用コイン機能テストダイアログを表示するリスナー
 */
public class DebugCoinDialogClickListener implements View.OnClickListener {

    private final Activity activity;
    private final CoinManager manager;

    public DebugCoinDialogClickListener(final Activity activity, final CoinManager manager) {
        this.activity = activity;
        this.manager = manager;
    }

    @Override
    public void onClick(final View view) {
        Dialog bonusCoinDialog = new DebugCoinUtils.DebugBonusCoinDialog(activity);
        // Setting the window to MATCH_PARENT in both directions makes the dialog fill the screen
        // instead of wrapping its content.
        bonusCoinDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Touches outside the dialog do not close it, but setCancelable(true) still lets the back
        // key dismiss it.
        bonusCoinDialog.setCanceledOnTouchOutside(false);
        bonusCoinDialog.setCancelable(true);
        bonusCoinDialog.setContentView(R.layout.debug_coin_bonus_view);
        bonusCoinDialog.show();

        // コイン獲得結果をToastで表示するリスナー
        final CoinManager coinManager = manager;
        // One toast listener instance is reused by the continuous-login, reading-completion and
        // both custom-event buttons.
        final CoinManager.NotificationForBonusCoinListener notificationForBonusCoinListener = new DebugBonusCoinToastListener(activity);

        // 連続ログイン
        bonusCoinDialog.findViewById(R.id.notification_for_bonus_coin_by_continuous_login_btn).setOnClickListener(
            new DebugContinuousLoginClickListener(coinManager, notificationForBonusCoinListener)
        );

        // 読了時に通知
        bonusCoinDialog.findViewById(R.id.notification_for_bonus_coin_by_the_completion_of_reading_content_btn).setOnClickListener(
            new DebugReadingCompletionClickListener(coinManager, notificationForBonusCoinListener)
        );

        // カスタムイベント
        // 初回起動
        bonusCoinDialog.findViewById(R.id.notification_for_bonus_coin_by_the_completion_of_custom_event_btn1).setOnClickListener(
            new DebugInitialInstallClickListener(coinManager, notificationForBonusCoinListener)
        );
        // 大吉
        bonusCoinDialog.findViewById(R.id.notification_for_bonus_coin_by_the_completion_of_custom_event_btn2).setOnClickListener(
            new DebugDaikichiClickListener(coinManager, notificationForBonusCoinListener)
        );

        // リワード広告
        bonusCoinDialog.findViewById(R.id.notification_for_bonus_coin_by_reward_advertising_btn).setOnClickListener(
            new DebugRewardInfoClickListener(coinManager, activity)
        );
    }
}

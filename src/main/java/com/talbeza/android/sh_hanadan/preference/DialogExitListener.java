/*
 * Listener for a one-button alert that keeps a DialogResultBehavior and an activity. Whether the
 * alert is confirmed or cancelled, it passes both to AccountAuthStdScene.handleDialogResult, so
 * the activity finishes only for EXIT_ACTIVITY.
 */
package com.talbeza.android.sh_hanadan.preference;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

/**
 * ボタン１つのアラートダイアログを閉じた後の動作を持ったリスナー
 */
public class DialogExitListener implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {
  public final AccountAuthStdScene.DialogResultBehavior behavior;
  public final AccountAuthActivity activity;
  public DialogExitListener(AccountAuthStdScene.DialogResultBehavior behavior, AccountAuthActivity activity) {
    this.behavior = behavior;
    this.activity = activity;
  }
  @Override
  public void onConfirm() {
    AccountAuthStdScene.handleDialogResult(behavior, activity);
  }
  @Override
  public void onCancel() {
    AccountAuthStdScene.handleDialogResult(behavior, activity);
  }
}

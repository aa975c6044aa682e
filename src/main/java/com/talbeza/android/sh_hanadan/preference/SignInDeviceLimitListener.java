/*
 * Answers the device-limit alert that SignIn.onResult shows for code -112. A non-positive result
 * opens RegisteredDeviceList with the SignIn scene's deviceListArgs, which hold the executor and
 * two credential values under keys 1 to 3. A positive result or a cancel does nothing.
 */
package com.talbeza.android.sh_hanadan.preference;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

import java.util.HashMap;

/**
 * 登録デバイス上限到達時に表示する、登録デバイスの削除を促すためのダイアログのリスナー
 */
public class SignInDeviceLimitListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
  public final AccountAuthStdScene.SignIn signIn;

  public SignInDeviceLimitListener(AccountAuthStdScene.SignIn signIn) {
    this.signIn = signIn;
  }

  @Override
  public void onResult(boolean positive) {
    AccountAuthActivity mainActivity = this.signIn.getActivity();
    if(!positive) {
      // デバイス一覧表示へ遷移する
      HashMap<Integer, Object> deviceListArgs = this.signIn.deviceListArgs;
      mainActivity.sceneController.showScene(AccountAuthStdScene.RegisteredDeviceList.class, deviceListArgs);
    }
  }
  @Override
  public void onCancel() {}
}

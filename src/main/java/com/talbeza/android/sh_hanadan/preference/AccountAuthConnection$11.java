package com.talbeza.android.sh_hanadan.preference;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

// Re-authenticates with the account manager and then hands the result to the task's executor
public class AccountAuthConnection$11 implements MGAccountManager.AccountManagerAuthListener {
  public final AccountAuthConnection.AccountAuthConnTask task;
  public final String account;

  public AccountAuthConnection$11(AccountAuthConnection connection, AccountAuthConnection.AccountAuthConnTask task, String account) {
    this.task = task;
    this.account = account;
  }

  @Override
  public void onResult(boolean success, int errorCode, String message) {
    AccountAuthConnection.AccountAuthConnTask localTask = this.task;
    if (localTask == null) {
      return;
    }
    AccountAuthConnection.RequestExector executor = localTask.executor;
    if (errorCode != -17 && errorCode != 1 && errorCode != -104) {
      executor.onError(message, errorCode, localTask, account != null);
    } else {
      executor.onError("-1", -999, localTask, account != null);
    }
    this.task.response = new MGConnectionManager.MGResponse();
    this.task.response.resultCode = message;
  }

  @Override
  public boolean onError(int errorCode, String message) {
    return task.executor.acceptsError(errorCode, message);
  }
}

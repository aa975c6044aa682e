package com.talbeza.android.sh_hanadan.preference;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

import java.util.HashMap;

public class AccountAuthConnection$9 extends AccountAuthConnection.RequestExector {
  public final AccountAuthConnection connection;
  public final AccountAuthConnection.RequestUnregisterOperation requestUnregisterOperation;

  public AccountAuthConnection$9(AccountAuthConnection connection, AccountAuthConnection.RequestUnregisterOperation requestUnregisterOperation) {
    connection.super();
    this.connection = connection;
    this.requestUnregisterOperation = requestUnregisterOperation;
  }

  @Override
  public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> params) {
    String registerRequestParams = AccountAuthConnection.buildParams(connection, 13, params);
    String str = params.get(3);

    AccountAuthConnection object = connection;
    MGConnectionManager.MGResponse response = AccountAuthConnection.request(object, object.unregisterUrl, registerRequestParams);

    return connection.new AccountAuthResponseData(response, str);
  }

  @Override
  public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
    taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, response.data);
  }

  @Override
  public void onError(String msg, int code, AccountAuthConnection.AccountAuthConnTask task, boolean didPressOnLastAccountOnAccountList) {
    HashMap<Integer, String> params = task.getParams();
    MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
    response.resultCode = msg;
    response.statusCode = code;
    String str = params.get(3);
    if(!(code == 0 || code == -110)) {
      task.listener.onResult(response.resultCode, response.statusCode, str);
    }
    else {
      if(requestUnregisterOperation == AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_DEVICE) {
        connection.currentTask = connection.new AccountAuthConnTask().restart(task);
      }
      else if(!didPressOnLastAccountOnAccountList) {
        task.listener.onResult(response.resultCode, response.statusCode, str);
      }
      else {
        connection.currentTask = connection.new AccountAuthConnTask().restart(task);
      }
    }
  }
}

package com.talbeza.android.sh_hanadan.preference;

import java.util.HashMap;

public class AccountAuthConnection$7 extends AccountAuthConnection.RequestExector {
  @Override
  public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
    HashMap<Integer, String> params = null;
    AccountAuthConnection.buildParams(null, 13, params);
    throw null;
  }
  
  @Override
  public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
    taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, null);
  }
  
  protected AccountAuthConnection$7(AccountAuthConnection connection) {
    connection.super();
  }
}

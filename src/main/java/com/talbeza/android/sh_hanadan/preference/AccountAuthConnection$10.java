package com.talbeza.android.sh_hanadan.preference;

import java.util.HashMap;

public class AccountAuthConnection$10 extends AccountAuthConnection.RequestExector {
  @Override
  public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
    HashMap<Integer, String> params = paramsMap;
    AccountAuthConnection.buildParams(null, 12, params);
    throw null;
  }
  
  @Override
  public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
    taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, response.data);
  }
  
  protected AccountAuthConnection$10(AccountAuthConnection connection) {
    connection.super();
  }
}

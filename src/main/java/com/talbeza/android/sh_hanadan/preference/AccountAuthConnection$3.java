package com.talbeza.android.sh_hanadan.preference;

import java.util.HashMap;

public class AccountAuthConnection$3 extends AccountAuthConnection.RequestExector {
  @Override
  public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
    HashMap<Integer, String> localHashMap = paramsMap;
    AccountAuthConnection.buildParams(null, 0, localHashMap);
    throw null;
  }
  
  @Override
  public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
    taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, response.data);
  }
  
  protected AccountAuthConnection$3(AccountAuthConnection connection) {
    connection.super();
  }
}

package com.talbeza.android.sh_hanadan.preference;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

import java.util.HashMap;

public class AccountAuthConnection$4 extends AccountAuthConnection.RequestExector {
  public final AccountAuthConnection connection;

  @Override
  public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
    HashMap<Integer, String> params = paramsMap;
    String str = AccountAuthConnection.buildParams(connection, 5, params);
    AccountAuthConnection object = connection;
    MGConnectionManager.MGResponse response = AccountAuthConnection.request(object, object.softDestroyUrl, str);
    return connection.new AccountAuthResponseData(response, null);
  }
  
  @Override
  public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
    taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, null);
  }
  
  public AccountAuthConnection$4(AccountAuthConnection paramAccountAuthConnection)
  {
    paramAccountAuthConnection.super();
    this.connection = paramAccountAuthConnection;
  }
}

package com.talbeza.android.sh_hanadan.preference;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

import java.util.HashMap;

public class AccountAuthConnection$1 extends AccountAuthConnection.RequestExector {
  public final AccountAuthConnection connection;

  @Override
  public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
    HashMap<Integer, String> databaseQueryParms = paramsMap;
    String str = AccountAuthConnection.buildParams(connection, 463, databaseQueryParms);
    AccountAuthConnection object = connection;
    MGConnectionManager.MGResponse response = AccountAuthConnection.request(object, object.registerUrl, str);
    String deviceId = databaseQueryParms.get(0);
    String pinMail = databaseQueryParms.get(1);
    int code = response.statusCode;
    String systemMessageId = null;

    boolean isSystemMessage = code == -116 ? true : code == -115;

    if(isSystemMessage == true) systemMessageId = AccountAuthConnection.parseDefaultMessage(connection, response.body);
    return connection.new AccountAuthResponseData(response, connection.new RegisterResponseData(deviceId, pinMail, systemMessageId));
  }
  
  @Override
  public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
    taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, response.data);
  }
  
  @Override
  public void onError(String paramString, int paramInt, AccountAuthConnection.AccountAuthConnTask paramAccountAuthConnTask, boolean isLastSignIn) {
    if (paramInt == -106)
    {
      AccountAuthConnection localAccountAuthConnection = this.connection;
      HashMap<Integer, String> localHashMap = paramAccountAuthConnTask.getParams();
      String str = localHashMap.get(0);
      String str2 = localHashMap.get(1);
      localAccountAuthConnection.accountManager.requestAuth(str, str2, new AccountAuthConnection$11(localAccountAuthConnection, paramAccountAuthConnTask, str));
      return;
    }
    super.onError(paramString, paramInt, paramAccountAuthConnTask, isLastSignIn);
  }
  
  @Override
  public boolean acceptsError(int code, String paramString) {
    return code != -103;
  }
  
  public AccountAuthConnection$1(AccountAuthConnection paramAccountAuthConnection)
  {
    paramAccountAuthConnection.super();
    this.connection = paramAccountAuthConnection;
  }
}

package com.talbeza.android.sh_hanadan.preference;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.common.NativeMethods;

import java.util.HashMap;

public class AccountAuthConnection$2 extends AccountAuthConnection.RequestExector {
  public final AccountAuthConnection connection;

  @Override
  public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> params) {
    byte[] dataByte = null;
    String createResponseData = null;

    String str2;
    String flagStrOfUseDeviceId = params.get(4);
    String paramsStringOfUseDeviceId = params.get(0);
    str2 = AccountAuthConnection.buildParams(connection, 463, params);
    AccountAuthConnection object = connection;
    MGConnectionManager.MGResponse response = AccountAuthConnection.request(object, object.createUrl, str2);

    if(flagStrOfUseDeviceId.equals("false")) {
      if(response.statusCode == 0 || response.statusCode == 101) {
        byte[] data = response.body;
        byte[] keyMgvByte = connection.appVersionKey.getBytes();

        synchronized (NativeMethods.class) {
          if(data != null) {
            try {
              MGNativeManager.acquireMgv();
              dataByte = NativeMethods.nativeBase64Decode(data);
            }
            finally {
              MGNativeManager.releaseMgv();
            }
          }
        }
        StringBuilder keyStringBuilder = new StringBuilder(connection.appVersionKey);
        keyStringBuilder.append(paramsStringOfUseDeviceId);
        byte[] keyByte = keyStringBuilder.toString().getBytes();

        synchronized(NativeMethods.class) {
          if((dataByte != null) && (keyByte != null)) {
            try {
              MGNativeManager.acquireMgv();
              dataByte = NativeMethods.nativeRC4Decrypt(keyByte, dataByte);
            }
            finally {
              MGNativeManager.releaseMgv();
            }
          }
          else {
            dataByte = null;
          }
        }

        if(dataByte != null) {
          createResponseData = new String(dataByte);
        }
      }
    }
    return connection.new AccountAuthResponseData(response, connection.new CreateResponseData(paramsStringOfUseDeviceId, createResponseData));
  }
  
  @Override
  public void onSuccess(AccountAuthConnection.AccountAuthConnTask taskCompletion, AccountAuthConnection.AccountAuthResponseData response) {
    if (taskCompletion.response.statusCode == -5)
    {
      connection.currentTask = connection.new AccountAuthConnTask().restart(taskCompletion);
      return;
    }
    taskCompletion.listener.onResult(response.response.resultCode, response.response.statusCode, response.data);
  }
  
  @Override
  public void onError(String paramString, int paramInt, AccountAuthConnection.AccountAuthConnTask paramAccountAuthConnTask, boolean isLastSignIn) {
    HashMap<Integer, String> localHashMap = paramAccountAuthConnTask.getParams();
    if (localHashMap.get(4).equals("true")) {
      super.onError(paramString, paramInt, paramAccountAuthConnTask, isLastSignIn);
      return;
    }
    if ((paramInt == -101) || (paramInt == 0))
    {
      connection.currentTask = connection.new AccountAuthConnTask().restart(paramAccountAuthConnTask);
      return;
    }
    super.onError(paramString, paramInt, paramAccountAuthConnTask, isLastSignIn);
  }
  
  @Override
  public boolean acceptsError(int code, String paramString) {
    return code != -101;
  }
  
  public AccountAuthConnection$2(AccountAuthConnection paramAccountAuthConnection)
  {
    paramAccountAuthConnection.super();
    this.connection = paramAccountAuthConnection;
  }
}

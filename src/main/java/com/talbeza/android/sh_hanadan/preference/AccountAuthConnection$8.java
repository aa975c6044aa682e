package com.talbeza.android.sh_hanadan.preference;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AccountAuthConnection$8 extends AccountAuthConnection.RequestExector {
  public final AccountAuthConnection connection;

  @Override
  public AccountAuthConnection.AccountAuthResponseData performRequest(HashMap<Integer, String> paramsMap) {
    HashMap<Integer, String> params = paramsMap;
    String str = AccountAuthConnection.buildParams(connection, 13, params);
    AccountAuthConnection object = connection;
    MGConnectionManager.MGResponse response = AccountAuthConnection.request(object, object.listDevicesUrl, str);
    return connection.new AccountAuthResponseData(response, null);
  }
  
  @Override
  public void onSuccess(final AccountAuthConnection.AccountAuthConnTask task, AccountAuthConnection.AccountAuthResponseData response) {
    JSONTokener localJSONTokener = new JSONTokener(new String(response.response.body));
    final AccountAuthConnection.ListDevicesResponseData listDevicesResponseData = connection.new ListDevicesResponseData();
    try
    {
      int i = 0;
      JSONArray localJSONArray = (JSONArray)localJSONTokener.nextValue();
      while (i < localJSONArray.length())
      {
        JSONObject localJSONObject = localJSONArray.getJSONObject(i);
        String deviceId = localJSONObject.getString("device_id");
        String deviceModel = localJSONObject.getString("device_model");
        String timestamp = localJSONObject.getString("created_at");
        listDevicesResponseData.devices.add(listDevicesResponseData.new RegisteredDevice(deviceId, deviceModel, timestamp));
        i += 1;
      }
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    task.listener.onResult(response.response.resultCode, response.response.statusCode, listDevicesResponseData);
  }
  
  public AccountAuthConnection$8(AccountAuthConnection paramAccountAuthConnection)
  {
    paramAccountAuthConnection.super();
    this.connection = paramAccountAuthConnection;
  }
}

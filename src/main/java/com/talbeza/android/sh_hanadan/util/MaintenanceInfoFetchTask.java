/*
 * Fetches maintenance info from a URL on a background thread and parses it on the UI thread.
 * onPostExecute maps the result code: 0 means the body is decoded as UTF-8 JSON into
 * MaintenanceInfoForGson and passed to onInfoLoaded, and any other code goes to onError.
 */
package com.talbeza.android.sh_hanadan.util;

import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.connect.gson.MaintenanceInfoForGson;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * {@link MaintenanceInfoLoader} 内のメンテナンス情報を更新する非同期タスク
 */
public class MaintenanceInfoFetchTask extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {

    public final MaintenanceInfoLoader loader;
    public final String url;
    public final MaintenanceInfoLoader.RequestMaintenanceInfoListener listener;

    public MaintenanceInfoFetchTask(MaintenanceInfoLoader loader, String url,
                             MaintenanceInfoLoader.RequestMaintenanceInfoListener listener) {
        super();
        this.loader = loader;
        this.url = url;
        this.listener = listener;
    }

    public MGConnectionManager.MGResponse fetchResponse() {
        // A null response is replaced by a default MGResponse, so onPostExecute never receives
        // null.
        MGConnectionManager.MGResponse response = MGConnectionManager.request(url, null, true, false, 0, 0L);
        if (response == null) {
            response = new MGConnectionManager.MGResponse();
        }

        return response;
    }

    @Override
    public MGConnectionManager.MGResponse doInBackground(Void... params) {
        return fetchResponse();
    }

    @Override
    public void onPostExecute(MGConnectionManager.MGResponse response) {
        // Only errorCode 0 counts as success.
        int errorCode = MGConnectionManager.getResultCode(response.resultCode);
        if (errorCode == 0) {
            // 通信結果をUTF-8の文字列として解析する. 失敗時は null を通知する
            MaintenanceInfoForGson maintenanceInfo = null;
            // A missing body, an encoding error or malformed JSON each leaves maintenanceInfo
            // null, and the result is still reported through onInfoLoaded.
            byte[] data = response.body;
            if (data != null) {
                try {
                    String json = new String(data, "UTF-8");
                    try {
                        // JsonSyntaxException extends JsonParseException, so the second catch
                        // takes the remaining parse errors.
                        maintenanceInfo = new Gson().fromJson(json, MaintenanceInfoForGson.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            this.listener.onInfoLoaded(maintenanceInfo);
        } else {
            this.listener.onError(errorCode);
        }
    }
}

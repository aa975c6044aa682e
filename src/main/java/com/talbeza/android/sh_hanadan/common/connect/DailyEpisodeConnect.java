/*
 * Runs the daily-episode server calls on background threads and reports each outcome through
 * listener callbacks on that worker thread. Each call builds its query or form body from fixed aid
 * and aver values, sends it with MGConnectionManager.request, replaces the result code of any 4xx
 * reply with one parsed from the error body, then normalises it with getResultCode and branches on
 * it. A missing response is reported as -4. On -5 the two setting calls log in again with the
 * saved credentials and repeat themselves, bounded by retry counters kept on the shared instance.
 * Response parsing goes through the static connectTools helper, which must be set before any reply
 * reaches a parse step.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.util.Log;

import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.common.DailyEpisodeConnectTools;
import com.talbeza.android.sh_hanadan.common.DailyEpisodeSeriesInfo;
import com.talbeza.android.sh_hanadan.common.DailyEpisodeSettingInfo;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 毎日一話更新に関わる外部通信を実行するためのクラス
 */
public class DailyEpisodeConnect {
    /**
     * Created by getInstance on first use; the retry counters below live on it, so every caller of
     * the singleton shares them.
     */
    public static DailyEpisodeConnect instance;
    /**
     * Holds the auth callback built by the most recent -5 retry of either request; each retry
     * overwrites it.
     */
    public MGAccountManager.AccountManagerAuthListener authListener;
    /**
     * Counts consecutive -5 re-logins for the get call and is reset to 0 on every other outcome.
     * Trace: the checks see 0, 1, 2 and 3 and each passes, so there are four re-logins; on the
     * fifth -5 the value is 4, which is above 3, so the failure is reported.
     */
    public int getSettingRetries = 0;
    /**
     * Same bound as getSettingRetries, but counted separately for the set call, so the two
     * operations do not use up each other's retries.
     */
    public int setSettingRetries = 0;

    /**
     * Parser shared by both request methods and by DailyEpisodeSeriesFetchRunnable; this class
     * only reads it.
     */
    public static DailyEpisodeConnectTools connectTools;

    /**
     * DailyEpisodeConnectインスタンスを取得する
     *
     * @return DailyEpisodeConnectインスタンス
     */
    public static DailyEpisodeConnect getInstance() {
        // Lazy creation on first call; later calls return the same object.
        if (instance == null) {
            instance = new DailyEpisodeConnect();
        }
        return instance;
    }

	/**
	 *Interface for getting episode's setting 
	 */
    public interface GetDailyEpisodeSettingListener {
        /**
         * Called with code 0 and the parsed settings; onFailure gets -4 when there is no response,
         * otherwise the server result code or the auth result code.
         */
        public void onSuccess(int code, List<DailyEpisodeSettingInfo> list);
        public void onFailure(int code);
    }

	/**
	 *Interface for setting episode's setting 
	 */
    public interface SetDailyEpisodeSettingListener {
        /**
         * Same contract as the get listener; onFailure also covers -39 and -19 from the set call.
         */
        public void onSuccess(int code, List<DailyEpisodeSettingInfo> list);
        public void onFailure(int code);
    }

	/**
	 *Interface for episode's series information 
	 */
    public interface GetDailyEpisodeSeriesListener {
        /**
         * Called with code -39 by requestGetDailyEpisodeSetting and with code 0 by
         * DailyEpisodeSeriesFetchRunnable; in both cases the list may be empty.
         */
        public void onSuccess(int code, List<DailyEpisodeSeriesInfo> list);
        public void onFailure(int code);
    }

    /**
     * setting情報取得API(getDailyEpisodeSetting)
     * 毎日一話更新が登録されていなかった場合、レスポンスから選択可能な作品リストを取得してseriesListenerに通知する。
     * 
     * @param did: device id
     * @param settingsListener: Listener on success or failure acquiring the setting
     * @param seriesListener: Listener notified with the selectable series when not registered
     */
    public void requestGetDailyEpisodeSetting(final MGAccountManager accountManager, final String did, final GetDailyEpisodeSettingListener settingsListener, final GetDailyEpisodeSeriesListener seriesListener){
        // The work runs on a new thread, so this method returns at once and every listener runs on
        // that thread, not on the caller's.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Make an URL to get DailyEpisodeSetting
                String url = MGConnectionManager.DAILY_EPISODE_SETTING_URL;
                // Values are joined without URL encoding, so did must already be valid in a query
                // string; with did "abc" the query ends "&did=abc".
                url = url + "?aid=" + "SHXM07A" + "&aver=" + "1.2.23";
                url = url + "&did=" + did;

                // Send HTTP request
                MGConnectionManager.MGResponse response = MGConnectionManager.request(url, null, true, true, -1, -1);
                // Parse the error body of client errors
                if (null != response) {
                    int statusCode = response.statusCode;
                    // For a 4xx reply the code is taken from the error body, so the switch below
                    // sees the server's own code (such as -5 or -39) and not a bare HTTP failure.
                    if (statusCode >= 400 && statusCode < 500) {
                        response.resultCode = MGConnectionManager.parseResult(response.body);
                    }
                }
                // No response object at all is reported as -4 to the settings listener only; the
                // series listener is not called.
                if (null == response) {
                    android.util.Log.e("PUBLIS", "DailyEpisodeConnect::requestGetDailyEpisodeSetting() response is null.");
                    if (null != settingsListener) {
                        settingsListener.onFailure(-4);
                    }
                    return;
                }

                // Confirm response and notify
                final int code = MGConnectionManager.getResultCode(response.resultCode);
                switch(code) {
                    case 0:
                        // Reset so that a later -5 starts with a fresh retry budget.
                        getSettingRetries = 0;

                        // Parse setting info from response data
                        ArrayList<DailyEpisodeSettingInfo> settingList = new ArrayList<DailyEpisodeSettingInfo>();
                        connectTools.parseEpisodeSettings(response.body, settingList);

                        // Execute listener adequate to its onSuccess
                        if (null != settingsListener) {
                            settingsListener.onSuccess(code, settingList);
                        }

                        break;

                    // In the not-registered case only seriesListener is told; settingsListener
                    // gets no callback.
                    case -39:    // Daily Episodeがまだ登録されていない場合
                        getSettingRetries = 0;

                        // Get DailyEpisodeSeries from the "selectable_serials" array of the response
                        ArrayList<DailyEpisodeSeriesInfo> seriesList = new ArrayList<DailyEpisodeSeriesInfo>();
                        // A null body is only logged; seriesListener still receives an empty list
                        // with code -39.
                        byte[] dataSrc = response.body;
                        if (null == dataSrc) {
                            Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() paramError. dataSrc is null.");
                        } else {
                            JsonReader reader = null;
                            // Entries are staged here and copied into seriesList only after the
                            // whole array is read, so an error partway through leaves seriesList
                            // empty rather than partial: with three entries and a failure on the
                            // third, zero are delivered.
                            ArrayList<DailyEpisodeSeriesInfo> parsedList = new ArrayList<DailyEpisodeSeriesInfo>();
                            try {
                                reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(dataSrc)));
                                // The reply must be a JSON object; every key other than
                                // selectable_serials is skipped whole.
                                reader.beginObject();
                                try {
                                    while (reader.hasNext()) {
                                        if (reader.nextName().equals("selectable_serials")) {
                                            reader.beginArray();
                                            try {
                                                while (reader.hasNext()) {
                                                    // The helper consumes one array element per call;
                                                    // null results are dropped, so the list can be
                                                    // shorter than the array.
                                                    DailyEpisodeSeriesInfo info = connectTools.parseDailyEpisodeSeries(reader);
                                                    if (null != info) {
                                                        parsedList.add(info);
                                                    }
                                                }
                                                seriesList.addAll(parsedList);
                                            } finally {
                                                reader.endArray();
                                            }
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                } finally {
                                    // Closes the top-level object once all its keys have been
                                    // read.
                                    reader.endObject();
                                }
                            } catch (JsonSyntaxException e) {
                                // Parse failures are only logged; the flow continues and still
                                // notifies seriesListener with whatever seriesList holds.
                                Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() JsonSyntaxException parse error.");
                                e.printStackTrace();
                            } catch (JsonIOException e) {
                                Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() JsonIOException parse error.");
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() IllegalStateException parse error.");
                                e.printStackTrace();
                            } catch (IOException e) {
                                Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() IOException parse error.");
                                e.printStackTrace();
                            } catch (ClassCastException e) {
                                Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() ClassCastException parse error.");
                                e.printStackTrace();
                            } finally {
                                // reader stays null if building it threw, so there is nothing to
                                // close.
                                if (null != reader) {
                                    try {
                                        reader.close();
                                    } catch (IOException e) {
                                        Log.e("PUBLIS", "DailyEpisodeConnectTools::parseNotRegisteredResponseJson() reader close error.");
                                    }
                                }
                            }
                        }

                        // Notified even when parsing failed or the body was null, with code -39.
                        if (null != seriesListener) {
                            seriesListener.onSuccess(code, seriesList);
                        }

                        break;

                    case -5:    // 認証切れ
                        // Retry cap check: see getSettingRetries for the trace of the count.
                        if (getSettingRetries > 3) {
                            getSettingRetries = 0;

                            if (null != settingsListener) {
                                settingsListener.onFailure(code);
                            }
                            break;
                        }
                        // Counted before the login starts, so the repeated request sees the raised
                        // value and the cap holds across the recursion.
                        getSettingRetries++; // Count up retry

                        // Exec a login
                        authListener = new MGAccountManager.AccountManagerAuthListener() {
                            @Override
                            public void onResult(boolean authSuccess, int resultCode, String entryLogCode) {
                                // A successful login reruns the whole request on a new thread with
                                // the same listeners; the counter is not reset, so further -5
                                // replies keep counting.
                                if (authSuccess) {
                                    // Re-execute calling same api
                                    requestGetDailyEpisodeSetting(accountManager, did, settingsListener, seriesListener);
                                } else {
                                    // A failed login reports the auth result code, not -5.
                                    if (null != settingsListener) {
                                        android.util.Log.w("PUBLIS", "DailyEpisodeConnect::requestGetDailyEpisodeSetting() failed to get DailyEpisodeSetting code=" + resultCode);
                                        settingsListener.onFailure(resultCode);
                                    }
                                }
                            }
                            @Override
                            public boolean onError(int errorCode, String reason) {
                                // Auth errors return false, and no listener is notified from this
                                // path.
                                return false;
                            }
                        };
                        // Re-login with the stored account and password; the outcome comes back
                        // through authListener.onResult.
                        accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(), authListener);
                        break;

                    default:
                        android.util.Log.w("PUBLIS", "DailyEpisodeConnect::requestGetDailyEpisodeSetting() failed to get DailyEpisodeSetting code=" + code);

                        // Any other code ends the retry chain, so the counter is cleared before
                        // reporting.
                        getSettingRetries = 0;

                        if (null != settingsListener) {
                            settingsListener.onFailure(code);
                        }

                        break;
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * setting情報設定API(setDailyEpisodeSetting)
     * @param listener: Listener on success or failure setting
     */
    public void requestSetDailyEpisodeSetting(final MGAccountManager accountManager, final String did, final String work_id_token, final int serial_vol, final SetDailyEpisodeSettingListener listener){
        // Same threading as the get call: the caller returns at once and listener callbacks run on
        // the worker thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run () {
                // Make the request body to set DailyEpisodeSetting
                String requestBody = "aid=" + "SHXM07A" + "&aver=" + "1.2.23" + "&did=" + did;
                // Form body parameters are joined without encoding, so work_id_token must already
                // be safe in a form body.
                requestBody = requestBody + "&work_id_token=" + work_id_token;
                // serial_vol is written in decimal, for example 5 gives "&serial_volume=5".
                requestBody = requestBody + "&serial_volume=" + serial_vol;

                // Send HTTP request
                MGConnectionManager.MGResponse response = MGConnectionManager.request(MGConnectionManager.DAILY_EPISODE_SETTING_URL, requestBody, true, true, 3, 1000L);
                // Parse the error body of client errors
                if (null != response) {
                    // As in the get call, a 4xx error body supplies the result code used by the
                    // switch.
                    int statusCode = response.statusCode;
                    if (statusCode >= 400 && statusCode < 500) {
                        response.resultCode = MGConnectionManager.parseResult(response.body);
                    }
                }
                // A missing response is reported as -4.
                if (null == response) {
                    android.util.Log.e("PUBLIS", "DailyEpisodeConnect::requestSetDailyEpisodeSetting() response is null.");
                    if (null != listener) {
                        listener.onFailure(-4);
                    }
                    return;
                }

                // Confirm the response and notify
                final int code = MGConnectionManager.getResultCode(response.resultCode);
                switch (code) {
                case 0:
                    setSettingRetries = 0;

                    // Parse setting info from response data
                    ArrayList<DailyEpisodeSettingInfo> settingList = new ArrayList<DailyEpisodeSettingInfo>();
                    // The reply to a successful set is parsed as settings, the same way as the get
                    // call.
                    connectTools.parseEpisodeSettings(response.body, settingList);

                    if (null != listener) {
                        listener.onSuccess(code, settingList);
                    }
                    break;

                // Unlike the get call, not-registered is a plain failure here; no series list is
                // read.
                case -39: // DailyEpisodeSeries未登録
                    setSettingRetries = 0;
                    if (null != listener) {
                        listener.onFailure(code);
                    }
                    break;

                // Reported like the default branch but without the warning log.
                case -19:
                    setSettingRetries = 0;
                    if (null != listener) {
                        listener.onFailure(code);
                    }
                    break;

                case -5: // 認証切れ
                    // Retry cap check: see setSettingRetries for the trace of the count.
                    if (setSettingRetries > 3) {
                        setSettingRetries = 0;
                        if (null != listener) {
                            listener.onFailure(code);
                        }
                        break;
                    }
                    // Raised before the login so the repeated call counts toward the cap.
                    setSettingRetries++; // カウントアップ

                    // Exec a log in
                    authListener = new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public void onResult(boolean authSuccess, int resultCode, String entryLogCode) {
                            // A successful login repeats the set with the same arguments and
                            // listener on a new thread.
                            if (authSuccess) {
                                // Re-execute calling same api
                                requestSetDailyEpisodeSetting(accountManager, did, work_id_token, serial_vol, listener);
                            } else {
                                // A failed login reports the auth result code to the listener.
                                if (null != listener) {
                                    listener.onFailure(resultCode);
                                }
                            }
                        }
                        @Override
                        public boolean onError(int errorCode, String reason) {
                            return false;
                        }
                    };
                    // Re-login with the stored credentials; the result arrives in
                    // authListener.onResult.
                    accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(), authListener);
                    break;

                default:
                    android.util.Log.w("PUBLIS", "DailyEpisodeConnect::requestSetDailyEpisodeSetting() failed to set. code: " + code);
                    // Clears the counter so the next -5 gets a full retry budget.
                    setSettingRetries = 0;
                    if (null != listener) {
                        listener.onFailure(code);
                    }
                    break;
                }
            }
        });
        // The analytics dimension below is set on the calling thread right after start(), before
        // and whatever the server's answer, using work_id_token as sent.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        // DailySeries Analytics
        AnalyticsConfig.action.setCustomDimension(AnalyticsConfig.CustomDimensionIndex.DAILY_SERIES_ID.index, work_id_token);
    }

	/**
	 * Fetches the list of selectable series without a device id; the caller supplies the thread.
	 * It keeps no retry count and has no re-login path.
	 */
	public static class DailyEpisodeSeriesFetchRunnable implements Runnable {
	    @Override
	    public void run() {
	        // Make an URL to get DailyEpisodeSeries
	        java.lang.String url = MGConnectionManager.DAILY_EPISODE_SERIES_URL;
	        // Only aid and aver are sent; no device id is included.
	        url = url + "?aid=" + "SHXM07A" + "&aver=" + "1.2.23";

	        // Send HTTP request
	        MGConnectionManager.MGResponse response = MGConnectionManager.request(url, null, false, true, -1, -1);
	        // Parse the error body of client errors
	        if (null != response) {
	            int statusCode = response.statusCode;
	            if (statusCode >= 400 && statusCode < 500) {
	                response.resultCode = MGConnectionManager.parseResult(response.body);
	            }
	        }
	        // A missing response is reported as -4.
	        if (null == response) {
	            android.util.Log.e("PUBLIS", "DailyEpisodeConnect::requestGetDailyEpisodeSeries() response is null.");
	            if (null != this.listener) {
	                this.listener.onFailure(-4);
	            }
	            return;
	        }

	        // Confirm response and notify
	        final int code = MGConnectionManager.getResultCode(response.resultCode);
	        switch(code) {
	            case 0:
	                // Parse from response
	                java.util.ArrayList<DailyEpisodeSeriesInfo> responseList = new java.util.ArrayList<DailyEpisodeSeriesInfo>();
	                // A null body is only logged; the listener still gets an empty list with code
	                // 0.
	                byte[] dataSrc = response.body;
	                if (null == dataSrc) {
	                    Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() paramError. dataSrc is null.");
	                } else {
	                    JsonReader reader = null;
	                    // Staged and copied only after the full loop, so a mid-array error
	                    // delivers an empty list, not a partial one.
	                    java.util.ArrayList<DailyEpisodeSeriesInfo> parsedList = new java.util.ArrayList<DailyEpisodeSeriesInfo>();
	                    try {
	                        reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(dataSrc)));
	                        // This reply must be a bare JSON array, unlike the object read in
	                        // requestGetDailyEpisodeSetting.
	                        reader.beginArray();
	                        try {
	                            while (reader.hasNext()) {
	                                // Read through the class name because this nested class is
	                                // static and has no outer instance.
	                                DailyEpisodeSeriesInfo info = DailyEpisodeConnect.connectTools.parseDailyEpisodeSeries(reader);
	                                if (null != info) {
	                                    parsedList.add(info);
	                                }
	                            }
	                            responseList.addAll(parsedList);
	                        } finally {
	                            reader.endArray();
	                        }
	                    } catch (JsonSyntaxException e) {
	                        Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() JsonSyntaxException parse error.");
	                        e.printStackTrace();
	                    } catch (JsonIOException e) {
	                        Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() JsonIOException parse error.");
	                        e.printStackTrace();
	                    } catch (IllegalStateException e) {
	                        Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() IllegalStateException parse error.");
	                        e.printStackTrace();
	                    } catch (IOException e) {
	                        Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() IOException parse error.");
	                        e.printStackTrace();
	                    } catch (ClassCastException e) {
	                        Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() ClassCastException parse error.");
	                        e.printStackTrace();
	                    } finally {
	                        if (null != reader) {
	                            try {
	                                reader.close();
	                            } catch (IOException e) {
	                                Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() reader close error.");
	                            }
	                        }
	                    }
	                }

	                // Called with code 0 even when parsing produced nothing.
	                if (null != this.listener) {
	                    this.listener.onSuccess(code, responseList);
	                }
	                break;

	            // Every non-zero code, -5 included, fails at once; there is no re-login here.
	            default:
	                android.util.Log.w("PUBLIS", "DailyEpisodeConnect::requestGetDailyEpisodeSeries() failed to get. code: " + code);

	                if (null != this.listener) {
	                    this.listener.onFailure(code);
	                }
	                break;
	        }
	    }

	    /**
	     * A null listener makes the fetch run without reporting any result.
	     */
	    public DailyEpisodeSeriesFetchRunnable(DailyEpisodeConnect connect, DailyEpisodeConnect.GetDailyEpisodeSeriesListener listener) {
	        this.listener = listener;
	    }

	    /**
	     * Set once in the constructor and read by run() on whatever thread executes it.
	     */
	    public final DailyEpisodeConnect.GetDailyEpisodeSeriesListener listener;
	}
}

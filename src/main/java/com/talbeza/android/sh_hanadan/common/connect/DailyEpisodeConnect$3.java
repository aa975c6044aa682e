package com.talbeza.android.sh_hanadan.common.connect;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.DailyEpisodeSeriesInfo;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Fetches the full series list. Unlike the setting requests it sends no device id and never
 * re-logins on -5.
 */
public class DailyEpisodeConnect$3 implements Runnable {
    @Override
    public void run() {
        // Make an URL to get DailyEpisodeSeries
        java.lang.String url = MGConnectionManager.DAILY_EPISODE_SERIES_URL;
        // No did parameter: the list does not depend on the device.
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
        // No reply at all is reported as -4.
        if (null == response) {
            android.util.Log.e("PUBLIS", "DailyEpisodeConnect::requestGetDailyEpisodeSeries() response is null.");
            if (null != this.listener) {
                this.listener.onFailure(-4);
            }
            return;
        }

        // Confirm response and notify
        final int code = MGConnectionManager.getResultCode(response.resultCode);
        // Only 0 counts as success; every other code, -5 included, goes straight to onFailure.
        switch(code) {
            case 0:
                // Parse from response
                java.util.ArrayList<DailyEpisodeSeriesInfo> responseList = new java.util.ArrayList<DailyEpisodeSeriesInfo>();
                byte[] dataSrc = response.body;
                // With no body the listener still gets onSuccess with an empty list.
                if (null == dataSrc) {
                    Log.e("PUBLIS", "DailyEpisodeConnectTools::parseDailyEpisodeSeriesJson() paramError. dataSrc is null.");
                } else {
                    JsonReader reader = null;
                    // Staged so that a parse error part way leaves responseList empty rather than
                    // partly filled.
                    java.util.ArrayList<DailyEpisodeSeriesInfo> parsedList = new java.util.ArrayList<DailyEpisodeSeriesInfo>();
                    try {
                        reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(dataSrc)));
                        // The body must be a top-level JSON array of series objects.
                        reader.beginArray();
                        try {
                            while (reader.hasNext()) {
                                DailyEpisodeSeriesInfo info = DailyEpisodeConnect.connectTools.parseDailyEpisodeSeries(reader);
                                // Entries that parseSeriesInfo rejects with null are dropped.
                                if (null != info) {
                                    parsedList.add(info);
                                }
                            }
                            responseList.addAll(parsedList);
                        } finally {
                            // Also runs after a failure inside the array; anything it throws is
                            // caught below.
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

                if (null != this.listener) {
                    this.listener.onSuccess(code, responseList);
                }
                break;

            default:
                android.util.Log.w("PUBLIS", "DailyEpisodeConnect::requestGetDailyEpisodeSeries() failed to get. code: " + code);

                if (null != this.listener) {
                    this.listener.onFailure(code);
                }
                break;
        }
    }

    /**
     * Only the listener is kept.
     */
    public DailyEpisodeConnect$3(DailyEpisodeConnect connect, DailyEpisodeConnect.GetDailyEpisodeSeriesListener listener) {
        this.listener = listener;
    }

    public final DailyEpisodeConnect.GetDailyEpisodeSeriesListener listener;
}

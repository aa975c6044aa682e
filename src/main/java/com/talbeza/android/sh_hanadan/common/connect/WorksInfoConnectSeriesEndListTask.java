/*
 * Requests the list of finished periodical series from the series-end endpoint in the background.
 * On the main thread it decodes the UTF-8 JSON body with Gson and builds one SeriesEndItem per
 * work, with the author names joined by slashes.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.connect.gson.SeriesEndDataForGson;
import com.talbeza.android.sh_hanadan.store.model.SeriesEndItem;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 完結済み一覧を取得する
 */
public class WorksInfoConnectSeriesEndListTask extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {

    @Override
    public MGConnectionManager.MGResponse doInBackground(Void... voids) {
        // The query carries the app id and aver parameters, then limits the results to periodicals
        // whose periodical_status is finished.
        StringBuilder url = new StringBuilder(MGConnectionManager.API_ENDPOINT_SERIES_END);
        PathUtils2.appendAll(url, "?aid=", "YOUR_APP_ID", "&aver=", "1.2.23");
        PathUtils2.appendAll(url, "&is_periodical=true", "&periodical_status=finished", "&periodical_frequency=", null);
        return MGConnectionManager.request(url.append("&order=periodical_stop_date%20").append((String) null)
                .append("&per_page=").append(0).append("&page=").append(0).toString(), null, true, true, -1, -1);
    }

    @Override
    public void onPostExecute(MGConnectionManager.MGResponse response) {
        // A null response is replaced by a default one so that getResultCode always has a response
        // to read.
        if (response == null) {
            response = new MGConnectionManager.MGResponse();
        }
        // 結果の受け取り先が無いため、いずれの場合も NullPointerException を投げる
        if (MGConnectionManager.getResultCode(response.resultCode) != 0) {
            throw null;
        }
        byte[] body = response.body;
        if (body != null) {
            ArrayList<SeriesEndItem> seriesEndItems = new ArrayList<>();
            String json;
            try {
                // UTF-8 is a charset every Java platform must support, so this catch does not fire
                // in practice.
                json = new String(body, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw null;
            }
            Gson gson = new Gson();
            SeriesEndDataForGson seriesEndForGson;
            try {
                // A syntax error or any other parse failure leaves seriesEndForGson null, so no
                // items are built.
                seriesEndForGson = gson.fromJson(json, SeriesEndDataForGson.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                seriesEndForGson = null;
            } catch (JsonParseException e) {
                e.printStackTrace();
                seriesEndForGson = null;
            }
            if (seriesEndForGson != null) {
                for (SeriesEndDataForGson.Works works : seriesEndForGson.works) {
                    String title = works.title;
                    SeriesEndDataForGson.Image image = works.image;
                    // A work without an image object gets a null image URL.
                    String imageUrl = image != null ? image.url : null;
                    StringBuilder sb = new StringBuilder();
                    // Puts a slash before every author except the first, so the names read as
                    // "A/B".
                    for (SeriesEndDataForGson.Authors authors : works.authors) {
                        if (!sb.toString().isEmpty()) {
                            sb.append("/");
                        }
                        sb.append(authors.name);
                    }
                    String authorNames = sb.toString();
                    seriesEndItems.add(new SeriesEndItem(works.work_id_token, imageUrl, title, authorNames));
                }
            }
        } else {
            Log.e("PUBLIS", "WorksInfoConnectTools::parseSeriesEndDataJson() dataSrc is null.");
        }
        throw null;
    }
}

package com.talbeza.android.sh_hanadan.common.connect;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.connect.gson.WorkVolumeForGson;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 紙書籍の"巻一覧"を取得する
 */
public class WorksInfoConnect$7 extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {
    /**
     * Fetches one work's volume list. All values are fixed at construction and read on the
     * background thread.
     */
    public final String workIdToken;
    public final String order;
    public final int page;
    public final int perPage;
    public final WorksInfoConnect.GetWorksVolumeListListener listener;

    public WorksInfoConnect$7(WorksInfoConnect connect, String _workIdToken, String _order, int _page, int _perPage,
            WorksInfoConnect.GetWorksVolumeListListener _listener) {
        workIdToken = _workIdToken;
        order = _order;
        page = _page;
        perPage = _perPage;
        listener = _listener;
    }

    @Override
    public MGConnectionManager.MGResponse doInBackground(Void... voids) {
        String[] appIds = SLIM_CONFIG.APP_IDS;
        StringBuilder url = new StringBuilder(MGConnectionManager.API_ENDPOINT_WORKLIST);
        PathUtils2.appendAll(url, "/", workIdToken, "/volumes?aid=", "YOUR_APP_ID");
        // order follows "serial_volume%20", so it is expected to be "asc" or "desc". It is not
        // checked, and a null order is written as the text "null".
        return MGConnectionManager.request(url.append("&order=serial_volume%20").append(order).append("&page=")
                .append(page).append("&per_page=").append(perPage).toString(), null, true, true, -1, -1);
    }

    @Override
    public void onPostExecute(MGConnectionManager.MGResponse response) {

        if (response == null) {
            response = new MGConnectionManager.MGResponse();
        }

        // The branch is chosen from getErrorCode, but listeners receive response.httpResultCode,
        // not the mapped code.
        if (MGConnectionManager.getResultCode(response.resultCode) == 0) {
            ArrayList<WorksInfo.VolumeData> volumeDataList = null;
            byte[] body = response.body;
            if (body == null) {
                Log.e("PUBLIS", "WorksInfoConnectTools::parseWorksVolumeListJson() is null.");
            } else {
                // Allocated only when a body exists. A missing body or failed parse leaves
                // volumeDataList null.
                ArrayList<WorksInfo.VolumeData> parsedList = new ArrayList<>();
                String json = null;
                try {
                    json = new String(body, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    Gson gson = new Gson();
                    WorkVolumeForGson volumeForGson;
                    try {
                        volumeForGson = gson.fromJson(json, WorkVolumeForGson.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        volumeForGson = null;
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        volumeForGson = null;
                    }
                    if (volumeForGson != null) {
                        int totalPages = volumeForGson.total_pages;
                        // contents is iterated without a null check, so the response must include
                        // it.
                        for (WorkVolumeForGson.VolumeContents contents : volumeForGson.contents) {
                            String contentId = contents.content_id;
                            String coverUrl = contents.cover_url;
                            int serialVolume = contents.serial_volume;
                            String name = contents.name;
                            int priceInCoin = contents.price_in_coin;
                            // total_pages is copied into every VolumeData.
                            parsedList.add(new WorksInfo.VolumeData(totalPages, contentId, coverUrl, serialVolume,
                                    name, priceInCoin));
                        }
                        volumeDataList = parsedList;
                    }
                }
            }
            // Called even when volumeDataList is null, so the listener must handle a null list.
            listener.onSuccess(response.statusCode, volumeDataList);
        } else {
            //データは無い
            listener.onError(response.statusCode);
        }
    }
}

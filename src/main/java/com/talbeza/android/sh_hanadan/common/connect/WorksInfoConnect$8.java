package com.talbeza.android.sh_hanadan.common.connect;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.connect.gson.RankingDataForGson;
import com.talbeza.android.sh_hanadan.store.model.RankingItem;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * ランキングを取得する
 */
public class WorksInfoConnect$8 extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {

    @Override
    public MGConnectionManager.MGResponse doInBackground(Void... voids) {
        String[] appIds = SLIM_CONFIG.APP_IDS;
        StringBuilder url = new StringBuilder(MGConnectionManager.API_ENDPOINT_WORKLIST);
        PathUtils2.appendAll(url, "?aid=", "YOUR_APP_ID", "&aver=", "1.2.23");
        return MGConnectionManager.request(url.append("&is_periodical=true").append("&page=1&per_page=").append(0)
                .append("&within_days_from_periodical_start_date=").append(0).toString(), null, true, true, -1, -1);
    }

    @Override
    public void onPostExecute(MGConnectionManager.MGResponse response) {
        // A null reply becomes an empty response so the status check below has a value.
        if (response == null) {
            response = new MGConnectionManager.MGResponse();
        }
        // 結果の受け取り先が無いため、いずれの場合も NullPointerException を投げる
        if (MGConnectionManager.getResultCode(response.resultCode) != 0) {
            throw null;
        }
        byte[] body = response.body;
        if (body != null) {
            String json;
            try {
                json = new String(body, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw null;
            }
            Gson gson = new Gson();
            RankingDataForGson rankingForGson;
            try {
                rankingForGson = gson.fromJson(json, RankingDataForGson.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                rankingForGson = null;
            } catch (JsonParseException e) {
                e.printStackTrace();
                rankingForGson = null;
            }
            if (rankingForGson != null) {
                List<RankingDataForGson.Works> works = rankingForGson.works;
                // A missing works array yields no items and no error.
                if (works != null) {
                    ArrayList<RankingItem> rankingItems = new ArrayList<>();
                    for (RankingDataForGson.Works work : works) {
                        RankingDataForGson.Image image = work.image;
                        // A missing image gives a null url.
                        String imageUrl = image == null ? null : image.url;
                        String workIdToken = work.work_id_token;
                        String title = work.title;
                        StringBuilder sb = new StringBuilder();
                        // authors and custom_fields are read without null checks, so every work
                        // must contain both.
                        for (RankingDataForGson.Authors authors : work.authors) {
                            // Joined with "/": ["A", "B"] gives "A/B", and no authors gives "".
                            if (!sb.toString().isEmpty()) {
                                sb.append("/");
                            }
                            sb.append(authors.name);
                        }
                        String authorNames = sb.toString();
                        String catchphrase = work.custom_fields.catchphrase;
                        // Only an empty catchphrase is changed to null. A null catchphrase stays
                        // null, so both end the same.
                        String catchphraseText = catchphrase != null && catchphrase.isEmpty() ? null : catchphrase;
                        rankingItems.add(new RankingItem(workIdToken, imageUrl, title, authorNames, catchphraseText));
                    }
                }
            }
        } else {
            Log.e("PUBLIS", "WorksInfoConnectTools::parseRankingDataJson() dataSrc is null.");
        }
        throw null;
    }
}

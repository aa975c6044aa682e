/*
 * Fetches work data from the work-list endpoint of MGConnectionManager and turns the server's
 * UTF-8 JSON into WorksInfo work, episode and volume records or store-model items. Each request
 * builds a query URL and calls MGConnectionManager.request from an AsyncTask's doInBackground.
 * MGConnectionManager.getResultCode then turns the response into a code, where 0 means success.
 * The JSON body is decoded with Gson or WorksInfoConnectTools.parseWorkDataJson, in the background
 * step for some requests and in onPostExecute for others, and the outcome goes to a listener on
 * the main thread. Fields declared on each task, such as the result enum and the parsed list,
 * carry state from doInBackground to onPostExecute, so they are written before they are read.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.WorksInfoConnectTools;
import com.talbeza.android.sh_hanadan.common.connect.gson.RankingDataForGson;
import com.talbeza.android.sh_hanadan.common.connect.gson.WorkDataShowForGson;
import com.talbeza.android.sh_hanadan.common.connect.gson.WorkEpisodeForGson;
import com.talbeza.android.sh_hanadan.common.connect.gson.WorkVolumeForGson;
import com.talbeza.android.sh_hanadan.store.model.RankingItem;
import com.talbeza.android.sh_hanadan.store.model.SeriesItem;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// 作品情報をサーバーから取得する接続クラス
public class WorksInfoConnect {
    /**
     * Shared instance created when the class loads. The class declares no instance fields, so the
     * request methods behave the same on any instance.
     */
    public static final WorksInfoConnect ourInstance = new WorksInfoConnect();

    // コミ付き作品情報取得結果列挙型
    public enum WorksInfoConnectResult {
        /**
         * RESULT_OK can also reach onError: WorkDataListTask keeps it when the HTTP call succeeds
         * but the parsed list is null or empty, and it is passed when the background result is
         * null. It does not by itself mean the listener got data.
         */
        RESULT_OK, // 情報取得済
        RESULT_FAILED_OFFLINE, // オフラインで取得失敗
        RESULT_FAILED_HTTP_ERROR, // HTTP通信で取得失敗
        /**
         * Set in two cases: when the server result code is -39, and when a call with code 0 yields
         * no usable work after parsing.
         */
        RESULT_FAILED_NO_WORK_DATA // 作品情報0件
    }

    /**
     * Single-work callback. FirstWorkDataListListener feeds it from a list request by passing on
     * the first element.
     */
    public interface GetWorkDataListener {
        void onSuccess(int httpResultCode, WorksInfo.WorkData workData);
        void onError(WorksInfoConnectResult reason, int httpResultCode);
    }

    /**
     * List callback used by WorkDataListTask. onSuccess is called only with a non-null, non-empty
     * list.
     */
    public interface GetWorkDataListListener {
        void onSuccess(int httpResultCode, List<WorksInfo.WorkData> workDataList);
        void onError(WorksInfoConnectResult reason, int httpResultCode);
    }

    /**
     * Episode callback. onError gets only the result code, with no WorksInfoConnectResult reason.
     */
    public interface GetWorksEpisodeListListener {
        void onSuccess(int httpResultCode, List<WorksInfo.EpisodeData> episodeDataArrayList);
        void onError(int httpResultCode);
    }

    /**
     * Volume callback. VolumeListTask passes response.statusCode here, not the getResultCode value
     * it uses to choose between success and error.
     */
    public interface GetWorksVolumeListListener {
        void onSuccess(int httpResultCode, List<WorksInfo.VolumeData> volumeDataList);
        void onError(int httpResultCode);
    }

    /**
     * Callback for requestGetWorkDataShowList. It has the same two methods as GetWorkDataListener
     * but is a separate type.
     */
    public interface GetWorkDataShowListListener {
        void onSuccess(int httpResultCode, WorksInfo.WorkData workData);
        void onError(WorksInfoConnectResult reason, int httpResultCode);
    }

    public interface GetSeriesListForSearchListener {
        void onSuccess(int httpResultCode, List<SeriesItem> seriesItems); // success from API server

        void onError(WorksInfoConnectResult reason, int httpResultCode); // error from API server
    }

    public interface GetRankingDataListener {
    }

    public interface GetSeriesEndListListener {
    }


    //-----------------------------------------------------------------------------------------------
    //--------------------------------- 作品情報(コミ付き有り)・一括/個別 --------------------------------
    //-----------------------------------------------------------------------------------------------

    /**
     * 指定した<b>一つの</b>作品のデータ情報を取得する。<br>
     * @param workIdToken 取得対象の作品ID 必須
     * @param listener 結果受け取り
     */
    public void requestGetWorkDataShowList(final String workIdToken, final GetWorkDataShowListListener listener){
        // A null token ends the call with only a log line, so the caller's listener is never
        // invoked and must not wait for a callback.
        if(workIdToken == null){
            Log.e("PUBLIS", "WorksInfoConnect:requestGetWorkData some parameters are invalid");
            return;
        }

        // Wraps the caller's listener so that a success without work data is reported as
        // onError(null, -1). The reason is then null, so listener code must accept a null reason.
        final GetWorkDataShowListListener getWorkDataListener = new GetWorkDataShowListListener() {
            @Override
            public void onSuccess(int httpResultCode, WorksInfo.WorkData workData) {
                if(workData == null){
                    listener.onError(null, -1); // 作品データが無い
                } else {
                    listener.onSuccess(httpResultCode, workData);
                }
            }

            @Override
            public void onError(WorksInfoConnectResult reason, int httpResultCode) {
                listener.onError(reason, httpResultCode);
            }
        };

        // Empty tokens are rejected the same way as null ones, with no callback. This check comes
        // after the wrapper is built, so the wrapper is simply discarded.
        if(workIdToken.isEmpty()){
            Log.e("PUBLIS", "WorksInfoConnect:requestGetWorkDataList some parameters are invalid");
            return;
        }

        // Fixed to false, so the include_contents_infos parameter is never added to the URL in
        // this method.
        final boolean includeContents = false;

        new AsyncTask<Void, Void, Integer>() {
            // Default reason. Only the offline case and the no-work cases overwrite it. It can
            // still be HTTP_ERROR after a successful parse, but onPostExecute ignores it when the
            // code is 0.
            WorksInfoConnectResult result = WorksInfoConnectResult.RESULT_FAILED_HTTP_ERROR;
            WorksInfo.WorkData workData = null;

            @Override
            public Integer doInBackground(Void... voids) {

                int httpResultCode; // 戻り値用

                //オフライン時は何もしない
                if (MGConnectionManager.isOffline()) {
                    result = WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
                    // The offline code comes from a freshly built MGResponse's default resultCode,
                    // so offline failures carry whatever getResultCode maps that default to.
                    MGConnectionManager.MGResponse offlineResponse = new MGConnectionManager.MGResponse();
                    httpResultCode = MGConnectionManager.getResultCode(offlineResponse.resultCode);
                } else {

                    MGConnectionManager.MGResponse fdpResponse;
                    if (workIdToken != null && !workIdToken.isEmpty()) {
                        // For token abc the URL becomes the endpoint followed by /abc?aid= and the
                        // app id parameter. The token is appended as given, with no encoding in
                        // this code.
                        StringBuilder url = new StringBuilder(MGConnectionManager.API_ENDPOINT_WORKLIST);
                        url.append("/" + workIdToken);
                        url.append("?aid=");
                        url.append("YOUR_APP_ID");
                        if (includeContents) {
                            url.append("&include_contents_infos=true");
                        }
                        fdpResponse = MGConnectionManager.request(url.toString(), null, true, true, -1, -1);
                    } else {
                        fdpResponse = null;
                    }

                    // A null response is replaced by a default MGResponse, so the lines below
                    // never dereference null and the result code comes from the default
                    // resultCode.
                    if (fdpResponse == null) {
                        fdpResponse = new MGConnectionManager.MGResponse();
                    }

                    int errorCode = MGConnectionManager.getResultCode(fdpResponse.resultCode); // エラーコードを取得
                    httpResultCode = errorCode;

                    if (errorCode == 0) { // HTTP成功
                        // 取得データの編集
                        WorksInfo.WorkData parsedData = null;
                        byte[] body = fdpResponse.body;
                        // A missing body only logs an error and leaves parsedData null, which
                        // below becomes the no-work result with code -1.
                        if (body == null) {
                            Log.e("PUBLIS", "WorksInfoConnectTools::parseWorkDataShowJson() dataSrc is null.");
                        } else {
                            String json = null;
                            // UTF-8 is a charset every Java platform must support, so this catch
                            // does not fire in practice. If it did, json stays null and the
                            // no-work path follows.
                            try {
                                json = new String(body, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            if (json != null) {
                                Gson gson = new Gson();
                                WorkDataShowForGson showForGson;
                                // JsonSyntaxException is a subclass of JsonParseException, so the
                                // first catch takes malformed text and the second takes any other
                                // mapping failure. Both leave showForGson null and lead to the
                                // no-work result.
                                try {
                                    showForGson = gson.fromJson(json, WorkDataShowForGson.class);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                    showForGson = null;
                                } catch (JsonParseException e) {
                                    e.printStackTrace();
                                    showForGson = null;
                                }
                                if (showForGson != null) {
                                    // 空文字はnullとして扱う
                                    String parsedWorkIdToken = showForGson.work_id_token != null && !showForGson.work_id_token.isEmpty()
                                            ? showForGson.work_id_token : null;
                                    String title = showForGson.title != null && !showForGson.title.isEmpty()
                                            ? showForGson.title : null;
                                    String titlePronunciation = showForGson.title_pronunciation != null && !showForGson.title_pronunciation.isEmpty()
                                            ? showForGson.title_pronunciation : null;
                                    String description = showForGson.description != null && !showForGson.description.isEmpty()
                                            ? showForGson.description : null;
                                    boolean concluded = showForGson.concluded;
                                    WorkDataShowForGson.Image landscapeImage = showForGson.landscape_image;
                                    // The URL is taken only when the image object exists and its
                                    // url is non-empty. Otherwise it is null, like the other
                                    // optional strings here.
                                    String landscapeImageUrl = landscapeImage != null && landscapeImage.url != null && !landscapeImage.url.isEmpty()
                                            ? showForGson.landscape_image.url : null;
                                    ArrayList<String> authorNames = new ArrayList<>();
                                    ArrayList<String> authorNameKanas = new ArrayList<>();
                                    // Names and kana are added in the same step, so index i in
                                    // both lists refers to the same author.
                                    for (WorkDataShowForGson.Authors authors : showForGson.authors) {
                                        authorNames.add(authors.name);
                                        authorNameKanas.add(authors.name_kana);
                                    }
                                    // This field and the ones after it come from custom_fields. An
                                    // empty string becomes null in the same way as the top-level
                                    // fields.
                                    String colorWorkIdToken = showForGson.custom_fields.color_work_id_token != null
                                            && !showForGson.custom_fields.color_work_id_token.isEmpty()
                                            ? showForGson.custom_fields.color_work_id_token : null;
                                    String monochromeWorkIdToken = showForGson.custom_fields.monochrome_work_id_token != null
                                            && !showForGson.custom_fields.monochrome_work_id_token.isEmpty()
                                            ? showForGson.custom_fields.monochrome_work_id_token : null;
                                    String shareString = showForGson.custom_fields.share_string_jumpplus != null
                                            && !showForGson.custom_fields.share_string_jumpplus.isEmpty()
                                            ? showForGson.custom_fields.share_string_jumpplus : null;
                                    String bottomBannerUrl = showForGson.custom_fields.bottom_banner_url != null
                                            && !showForGson.custom_fields.bottom_banner_url.isEmpty()
                                            ? showForGson.custom_fields.bottom_banner_url : null;
                                    WorkDataShowForGson.Image image3 = showForGson.image3;
                                    String image3Url = image3 != null && image3.url != null && !image3.url.isEmpty()
                                            ? showForGson.image3.url : null;
                                    String catchphrase = showForGson.custom_fields.catchphrase != null
                                            && !showForGson.custom_fields.catchphrase.isEmpty()
                                            ? showForGson.custom_fields.catchphrase : null;
                                    String overlayBannerUrl = showForGson.custom_fields.overlay_banner_url != null
                                            && !showForGson.custom_fields.overlay_banner_url.isEmpty()
                                            ? showForGson.custom_fields.overlay_banner_url : null;
                                    int episodeCount = showForGson.episode_count;
                                    String imageUrl = null;
                                    WorkDataShowForGson.Image image = showForGson.image;
                                    if (image != null && image.url != null && !image.url.isEmpty()) {
                                        imageUrl = showForGson.image.url;
                                    }
                                    boolean showListFrom1st = showForGson.custom_fields.show_list_from_1st;
                                    // The constructor arguments are positional and many are
                                    // Strings. Swapping two of them still compiles but stores
                                    // values under the wrong fields, so the order must follow
                                    // WorksInfo.WorkData's parameter list.
                                    parsedData = new WorksInfo.WorkData(parsedWorkIdToken, title, titlePronunciation,
                                            description, concluded, landscapeImageUrl, authorNames, authorNameKanas,
                                            colorWorkIdToken, monochromeWorkIdToken, shareString, bottomBannerUrl,
                                            image3Url, catchphrase, overlayBannerUrl, imageUrl, episodeCount,
                                            showListFrom1st);
                                }
                            }
                        }
                        // Kept on the task so that onPostExecute, which runs on the main thread
                        // after this method returns, can pass it to the listener.
                        this.workData = parsedData;
                        //成功、失敗判定
                        if (this.workData == null) {
                            // Replaces the success code 0 with -1 so that onPostExecute takes the
                            // error branch. For example, a call that reports 0 but carries broken
                            // JSON ends as onError(RESULT_FAILED_NO_WORK_DATA, -1).
                            httpResultCode = -1;
                            result = WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
                        }
                    } else if (errorCode == -39) { // 作品データ無し
                        // The code itself stays -39 and is passed to onError together with this
                        // reason. Any other non-zero code keeps RESULT_FAILED_HTTP_ERROR.
                        result = WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
                    }
                }
                return httpResultCode;
            }

            @Override
            public void onPostExecute(Integer integer) {
                if(integer == null){
                    getWorkDataListener.onError(WorksInfoConnectResult.RESULT_OK, -1); // integer==nullはHTTP通信のエラーではないのでRESULT_OKをセットし指定のエラーをセットしない
                } else if(integer == 0){
                    // Code 0 reaches this branch only with parsed work data, because a null result
                    // was already turned into -1 in doInBackground.
                    getWorkDataListener.onSuccess(integer, workData);
                } else {
                    // Reports both the reason and the code. For example, an offline device gives
                    // RESULT_FAILED_OFFLINE with the offline default code.
                    getWorkDataListener.onError(result, integer);
                }
            }
        }.execute((Void) null);
    }


    //-----------------------------------------------------------------------------------------------
    //---------------------------------------- エピソード情報取得 -----------------------------------------
    //-----------------------------------------------------------------------------------------------

    /**
     * 通常の話数一覧を取得
     * @param listener 結果受け取り
     */
    public void requestGetWorksEpisodeList(boolean allEpisodes, String workIdToken, int page, int perPage, boolean updateNotice,
                                                   GetWorksEpisodeListListener listener){
        // パラメータチェックなし

        String temp = null;
        // Chooses the sort direction of serial_volume: true sorts newest first (desc), false sorts
        // from the first episode (asc).
        if(allEpisodes){
            temp = "desc";
        } else {
            temp = "asc";
        }

        // A final copy, because the anonymous AsyncTask below can only capture final or
        // effectively final locals.
        final String order = temp;

        new AsyncTask<Void, Void, MGConnectionManager.MGResponse>(){
            @Override
            public MGConnectionManager.MGResponse doInBackground(Void... voids) {

                MGConnectionManager.MGResponse response = null;

                int serialVolume;

                if(order == null){
                    serialVolume = -1;
                    StringBuilder url = new StringBuilder(MGConnectionManager.API_ENDPOINT_WORKLIST);
                    PathUtils2.appendAll(url, "/", workIdToken, "/episodes?aid=", "YOUR_APP_ID");
                    response = MGConnectionManager.request(url.append("&serial_volume=").append(serialVolume)
                            .append("&order=serial_volume%20asc").toString(), null, true, true, -1, -1);
                } else { //正規の引数を渡されているときは、普通に呼び出してみる
                    // Example with order desc, page 2 and perPage 20:
                    // endpoint/{token}/episodes?aid=…&order=serial_volume%20desc&page=2&per_page=20,
                    // where %20 is the URL-encoded space between field and direction.
                    StringBuilder url = new StringBuilder(MGConnectionManager.API_ENDPOINT_WORKLIST);
                    PathUtils2.appendAll(url, "/", workIdToken, "/episodes?aid=", "YOUR_APP_ID");
                    url.append("&order=serial_volume%20");
                    url.append(order);
                    url.append("&page=");
                    url.append(page);
                    url.append("&per_page=");
                    url.append(perPage);
                    // Adds the after_update_notification_date=1 filter only when the caller asks
                    // for update notices.
                    if (updateNotice) {
                        url.append("&after_update_notification_date=1");
                    }
                    response = MGConnectionManager.request(url.toString(), null, true, true, -1, -1);
                }

                // Only the raw response is returned. Decoding happens in onPostExecute on the main
                // thread.
                return response;
            }

            @Override
            public void onPostExecute(MGConnectionManager.MGResponse response) {

                if(response == null){
                    response = new MGConnectionManager.MGResponse();
                }

                // Success is decided only by getResultCode being 0. Every other code goes to
                // onError with no parsing.
                int httpResultCode = MGConnectionManager.getResultCode(response.resultCode);
                if(httpResultCode == 0){
                    // Stays null when the body is missing or the JSON cannot be read, and
                    // onSuccess is still called with it, so listeners must accept a null list on
                    // success.
                    ArrayList<WorksInfo.EpisodeData> episodeDataArrayList = null;
                    byte[] body = response.body;
                    if (body == null) {
                        Log.e("PUBLIS", "WorksInfoConnectTools::parseWorksEpisodeListJson() dataSrc is null.");
                    } else {
                        ArrayList<WorksInfo.EpisodeData> parsedList = new ArrayList<>();
                        String json = null;
                        try {
                            json = new String(body, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        if (json != null) {
                            Gson gson = new Gson();
                            WorkEpisodeForGson episodeForGson;
                            try {
                                episodeForGson = gson.fromJson(json, WorkEpisodeForGson.class);
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                                episodeForGson = null;
                            } catch (JsonParseException e) {
                                e.printStackTrace();
                                episodeForGson = null;
                            }
                            if (episodeForGson != null) {
                                // The page totals belong to the whole response and are copied into
                                // every EpisodeData built from it.
                                int totalEntries = episodeForGson.total_entries;
                                int totalPages = episodeForGson.total_pages;
                                for (WorkEpisodeForGson.EpisodeContents contents : episodeForGson.contents) {
                                    String contentId = contents.content_id;
                                    String coverUrl = contents.cover_url;
                                    int serialVolume = contents.serial_volume;
                                    String name = contents.name;
                                    Integer priceInCoinForPpv = contents.price_in_coin_for_ppv;
                                    boolean isNew = contents.is_new;
                                    boolean isFree = contents.is_free;
                                    String freeToPpvUntil = contents.free_to_ppv_until;
                                    String updateNotificationDate = contents.update_notification_date;
                                    int rewardCoinOfReading = contents.reward_coin_of_reading;
                                    WorkEpisodeForGson.Tags tags = contents.tags;
                                    Map<String, Integer> caUrlLinks;
                                    String caUrlLink;
                                    // タグのリンクは先頭の一件のみ使う
                                    if (tags != null && (caUrlLinks = tags.ca_url_link) != null && caUrlLinks.size() != 0) {
                                        // Takes the first key in the map's iteration order as the
                                        // link. The Integer values of the map are not used.
                                        caUrlLink = (String) tags.ca_url_link.keySet().toArray()[0];
                                    } else {
                                        caUrlLink = null;
                                    }
                                    // Only entries with a coin price are kept. Entries whose
                                    // price_in_coin_for_ppv is null are left out of the list
                                    // entirely.
                                    if (priceInCoinForPpv != null) {
                                        // 名前の[]内と、その後ろを分ける
                                        int openIndex = name.indexOf("[");
                                        // Example: name "[Ep 1] Start" gives bracketText "Ep 1"
                                        // and episodeName " Start", with the leading space kept. A
                                        // name without both brackets keeps the whole name and a
                                        // null bracketText.
                                        int closeIndex = name.indexOf("]");
                                        String bracketText;
                                        String episodeName;
                                        if (openIndex >= 0 && closeIndex >= 0) {
                                            bracketText = name.substring(openIndex + 1, closeIndex);
                                            episodeName = name.substring(closeIndex + 1);
                                        } else {
                                            episodeName = name;
                                            bracketText = null;
                                        }
                                        // The unsplit name is passed as well, after the split
                                        // parts, so both forms are available to the episode
                                        // record.
                                        parsedList.add(new WorksInfo.EpisodeData(totalEntries, totalPages, serialVolume,
                                                contentId, coverUrl, bracketText, episodeName, priceInCoinForPpv.intValue(),
                                                isNew, isFree, freeToPpvUntil, updateNotificationDate,
                                                rewardCoinOfReading, name, caUrlLink));
                                    }
                                }
                                episodeDataArrayList = parsedList;
                            }
                        }
                    }
                    // Also reached with a null list after a parse failure, because only the result
                    // code decides between success and error.
                    listener.onSuccess(httpResultCode, episodeDataArrayList);
                } else {
                    //データは無い
                    listener.onError(httpResultCode);
                }

            }
        }.execute();
    }


    //-----------------------------------------------------------------------------------------------
    //-------------------------------------- 作品検索 --------------------------------------------------
    //-----------------------------------------------------------------------------------------------

    /**
     * 作品検索用の取得処理<br>
     * <br>
     * 作品情報一覧を取得し、指定のリスナにセットし、コネクションの処理を終了する。<br>
     * @param keyword 作品名検索対象
     * @param firstChar 頭文字。検索対象
     * @param page ページ数。上から順にこの数が1ずつ大きくなる
     * @param perPage 一度の取得数
     * @param listener 指定のリスナ
     */
    public void requestGetSeriesListForSearch(final String keyword, final String firstChar,
                                          final int page, final int perPage,
                                          final GetSeriesListForSearchListener listener) {
        // Pages count from 1. Invalid paging or, below, a null keyword together with a null first
        // character ends the call with only a log line and no callback.
        if(page < 1 || perPage < 1){
            Log.e("PUBLIS", "WorksInfoConnect:requestGetSeriesListForSearch some parameters are invalid");
            return;
        }

        //keyword、firstCharが両方nullの場合は検索しない
        if(keyword == null && firstChar == null){
            Log.e("PUBLIS", "WorksInfoConnect:requestGetSeriesListForSearch search input is null");
            return;
        }

        new AsyncTask<Void, Void, Integer>() {
            // Reason reported on error. onPostExecute reads it as this.resultCode because its
            // Integer parameter has the same name.
            WorksInfoConnectResult resultCode = WorksInfoConnectResult.RESULT_FAILED_HTTP_ERROR;
            List<SeriesItem> seriesItems = null;

           @Override
           public Integer doInBackground(Void... voids) {

               int ebpResultCode; // 戻り値用

               //オフライン時は何もしない
               if (MGConnectionManager.isOffline()) {
                   resultCode = WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
                   MGConnectionManager.MGResponse offlineResponse = new MGConnectionManager.MGResponse();
                   ebpResultCode = MGConnectionManager.getResultCode(offlineResponse.resultCode);
               } else {

                   StringBuilder url = new StringBuilder(MGConnectionManager.API_ENDPOINT_WORKLIST);
                   // The query always filters to periodicals and sorts by title_pronunciation in
                   // ascending order. The optional filters come next, then the paging parameters.
                   PathUtils2.appendAll(url, "?aid=", "YOUR_APP_ID", "&aver=", "1.2.23");
                   url.append("&is_periodical=true");
                   url.append("&order=title_pronunciation%20asc");
                   // The keyword and first character are appended as given, so any URL encoding is
                   // up to the caller. Example: keyword abc, first character a, page 2 and perPage
                   // 20 produce &q=abc&first_character=a&page=2&per_page=20.
                   if (keyword != null) {
                       url.append("&q=");
                       url.append(keyword);
                   }
                   if (firstChar != null) {
                       url.append("&first_character=");
                       url.append(firstChar);
                   }

                   MGConnectionManager.MGResponse fdpResponse = MGConnectionManager.request(url.append("&page=")
                           .append(page).append("&per_page=").append(perPage).toString(), null, true, true, -1, -1);

                   if (fdpResponse == null) {
                       fdpResponse = new MGConnectionManager.MGResponse();
                   }

                   int errorCode = MGConnectionManager.getResultCode(fdpResponse.resultCode); // エラーコードを取得
                   ebpResultCode = errorCode;

                   if (errorCode == 0) { // HTTP成功
                       List<WorksInfo.WorkData> workDataList = WorksInfoConnectTools.parseWorkDataJson(fdpResponse.body);
                       // Set optimistically. The reason is downgraded to NO_WORK_DATA below when
                       // no SeriesItem comes out of the parse.
                       resultCode = WorksInfoConnectResult.RESULT_OK;

                       if (workDataList != null && !workDataList.isEmpty()) { // 取得済

                           List<SeriesItem> searchList = new ArrayList<>(workDataList.size());

                           for (WorksInfo.WorkData workData : workDataList) {
                               // Null entries are skipped, so the result list can be shorter than
                               // the parsed list.
                               if (workData == null) {
                                   continue; // 処理を飛ばし次のループへ
                               }

                               // Joins the author names with slashes. The length check keeps the
                               // first name free of a separator, so ["A", "B"] becomes "A/B".
                               StringBuilder sb = new StringBuilder();
                               for (String author : workData.authors) {
                                   if (sb.length() != 0) {
                                       sb.append("/");
                                   }
                                   sb.append(author);
                               }

                               // Argument order is token, image URL, catchphrase, title, joined
                               // authors, description. These are positional, so the order must
                               // follow the SeriesItem constructor.
                               SeriesItem item = new SeriesItem(workData.workIdToken, workData.imageUrl, workData.catchphrase, workData.title,
                                       sb.toString(), workData.description);
                               searchList.add(item);
                           }

                           seriesItems = searchList;
                       }

                       // Covers a null or empty parsed list and a list whose entries were all
                       // null.
                       if (seriesItems == null || seriesItems.isEmpty()) {
                           resultCode = WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
                       }
                   }
               }
               return ebpResultCode;
           }

           @Override
           public void onPostExecute(Integer resultCode) {
               // The parameter is the Integer code returned by doInBackground, while
               // this.resultCode is the WorksInfoConnectResult field.
               if (resultCode == 0) {
                   if (seriesItems == null || seriesItems.isEmpty()) {
                       listener.onError(this.resultCode, resultCode);
                   } else {
                       listener.onSuccess(resultCode, seriesItems);
                   }
               } else {
                   listener.onError(this.resultCode, resultCode);
               }
           }
        }.execute((Void) null); // リクエストタスクの実行
    }

    /**
     * Requests several works in one call, given their work ids. The caller constructs it and calls
     * execute, and the outcome goes to a GetWorkDataListListener.
     */
    public static class WorkDataListTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Starts as HTTP_ERROR. Only the offline case and the success case change it, so any other
         * non-zero code is reported with this value.
         */
        public WorksInfoConnect.WorksInfoConnectResult result = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_HTTP_ERROR;
        public List<WorksInfo.WorkData> workDataList = null;

        // 引数用
        public final List workIds;
        /**
         * When true, include_contents_infos=true is appended to the request.
         */
        public final boolean includeContents;
        public final WorksInfoConnect.GetWorkDataListListener listener;

        /**
         * Stores the caller's list reference as is, so changes made to it before doInBackground
         * runs also change the query.
         */
        public WorkDataListTask(WorksInfoConnect connect, List _workIds, boolean _includeContents,
                WorksInfoConnect.GetWorkDataListListener _listener) {
            workIds = _workIds;
            includeContents = _includeContents;
            listener = _listener;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            int resultCode;
            MGConnectionManager.MGResponse fdpResponse;

            //オフライン時は何もしない
            if (MGConnectionManager.isOffline()) {
                result = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
                fdpResponse = new MGConnectionManager.MGResponse();
                resultCode = MGConnectionManager.getResultCode(fdpResponse.resultCode);
            } else {
                final String endpoint = MGConnectionManager.API_ENDPOINT_WORKLIST;
                final List workIds = this.workIds;

                // A null or empty id list skips the request. The default MGResponse below then
                // decides the result code.
                if (workIds == null || workIds.isEmpty()) {
                    fdpResponse = null;
                } else {
                    StringBuilder query = new StringBuilder(256);

                    query.append("?aid=").append("YOUR_APP_ID");
                    query.append("&work_id_token=");

                    boolean isFirst = true;
                    // The list is cast unchecked, so every element must be a String. Example: ids
                    // a, b and c produce &work_id_token=a,b,c.
                    for (String workId : (List<String>) workIds) {
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            query.append(',');
                        }

                        query.append(workId);
                    }

                    if (includeContents) {
                        query.append("&include_contents_infos=true");
                    }

                    fdpResponse = MGConnectionManager.request(endpoint + query.toString(), null, true, true, -1, -1);
                }

                if (fdpResponse == null) {
                    fdpResponse = new MGConnectionManager.MGResponse();
                }

                resultCode = MGConnectionManager.getResultCode(fdpResponse.resultCode); // エラーコードを取得

                if (resultCode == 0) { // HTTP成功
                    // RESULT_OK is kept even if parsing gives nothing. onPostExecute then reports
                    // an empty result as onError(RESULT_OK, 0).
                    result = WorksInfoConnect.WorksInfoConnectResult.RESULT_OK;
                    workDataList = WorksInfoConnectTools.parseWorkDataJson(fdpResponse.body);
                }
            }

            return Integer.valueOf(resultCode);
        }

        @Override
        public void onPostExecute(Integer resultCode) {
            if (resultCode == null) {
                listener.onError(WorksInfoConnect.WorksInfoConnectResult.RESULT_OK, -1); // resultCode==nullはHTTP通信のエラーではないのでRESULT_OKをセットし指定のエラーをセットしない
            } else if (resultCode == 0) {
                // A null or empty list becomes an error even though the code is 0, which is why
                // onSuccess always receives at least one work.
                if (workDataList == null || workDataList.isEmpty()) {
                    listener.onError(result, resultCode);
                } else {
                    listener.onSuccess(resultCode, workDataList);
                }
            } else {
                listener.onError(result, resultCode);
            }
        }
    }

    /**
     * Turns a list request into a single-work callback, so that WorkDataListTask can serve a
     * caller that wants only one work.
     */
    public static class FirstWorkDataListListener implements WorksInfoConnect.GetWorkDataListListener {
        public final WorksInfoConnect.GetWorkDataListener listener;

        public FirstWorkDataListListener(WorksInfoConnect connect, WorksInfoConnect.GetWorkDataListener _listener) {
            listener = _listener;
        }

        @Override
        public void onError(WorksInfoConnect.WorksInfoConnectResult reason, int resultCode) {
            listener.onError(reason, resultCode);
        }

        @Override
        public void onSuccess(int resultCode, List<WorksInfo.WorkData> workDatas) {
            // Relies on the list being non-empty, which WorkDataListTask ensures before it calls
            // onSuccess.
            listener.onSuccess(resultCode, workDatas.get(0));
        }
    }

    public static class CoinWorkListTask extends AsyncTask<Void, Void, Integer> {
        /**
         * No initial value: it stays null when the code is non-zero and not -39, or when the
         * offline branch is not taken and parsing succeeds.
         */
        public WorksInfoConnect.WorksInfoConnectResult result;
        public List<WorksInfo.WorkData> workDataList;

        @Override
        public Integer doInBackground(Void... voids) {

            int ebpResultCode; // 戻り値用

            //オフライン時は何もしない
            if (MGConnectionManager.isOffline()) {
                result = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
                MGConnectionManager.MGResponse offlineResponse = new MGConnectionManager.MGResponse();
                ebpResultCode = MGConnectionManager.getResultCode(offlineResponse.resultCode);
            } else {
                StringBuilder url = new StringBuilder(MGConnectionManager.API_ENDPOINT_WORKLIST);
                PathUtils2.appendAll(url, "?aid=", "YOUR_APP_ID", "&order=title_pronunciation%20", null);
                // Asks only for works that have coins (has_work_coin=true) and includes their
                // content infos.
                MGConnectionManager.MGResponse fdpResponse = MGConnectionManager.request(
                        PathUtils2.appendAllAndBuild(url.append("&page=").append(0).append("&per_page=").append(0),
                                "&include_contents_infos=true", "&has_work_coin=true"),
                        null, true, true, -1, -1);

                if (fdpResponse == null) {
                    fdpResponse = new MGConnectionManager.MGResponse();
                }

                ebpResultCode = MGConnectionManager.getResultCode(fdpResponse.resultCode); // エラーコードを取得

                if (ebpResultCode == 0) { // HTTP成功
                    workDataList = WorksInfoConnectTools.parseWorkDataJson(fdpResponse.body);
                    //成功、失敗判定
                    if (workDataList == null) {
                        ebpResultCode = -1;
                        result = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
                    }
                } else if (ebpResultCode == -39) { // 作品データ無し
                    result = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
                }
            }

            return ebpResultCode;
        }

        @Override
        public void onPostExecute(Integer integer) {
            // 結果の受け取り先が無いため、いずれの場合も NullPointerException を投げる
            if (integer == null || integer.intValue() != 0) {
                integer.intValue();
                throw null;
            }
            List<WorksInfo.WorkData> workDataList = this.workDataList;
            if (workDataList != null && !workDataList.isEmpty()) {
                integer.intValue();
                throw null;
            }
            integer.intValue();
            throw null;
        }
    }

    /**
     * 紙書籍の"巻一覧"を取得する
     */
    public static class VolumeListTask extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {
        /**
         * The values used to build the query, stored by the constructor and read in
         * doInBackground.
         */
        public final String workIdToken;
        public final String order;
        public final int page;
        public final int perPage;
        public final WorksInfoConnect.GetWorksVolumeListListener listener;

        public VolumeListTask(WorksInfoConnect connect, String _workIdToken, String _order, int _page, int _perPage,
                WorksInfoConnect.GetWorksVolumeListListener _listener) {
            workIdToken = _workIdToken;
            order = _order;
            page = _page;
            perPage = _perPage;
            listener = _listener;
        }

        @Override
        public MGConnectionManager.MGResponse doInBackground(Void... voids) {
            // Example with order asc, page 1 and perPage 30:
            // endpoint/{token}/volumes?aid=…&order=serial_volume%20asc&page=1&per_page=30. The
            // order value is inserted as given.
            StringBuilder url = new StringBuilder(MGConnectionManager.API_ENDPOINT_WORKLIST);
            PathUtils2.appendAll(url, "/", workIdToken, "/volumes?aid=", "YOUR_APP_ID");
            return MGConnectionManager.request(url.append("&order=serial_volume%20").append(order).append("&page=")
                    .append(page).append("&per_page=").append(perPage).toString(), null, true, true, -1, -1);
        }

        @Override
        public void onPostExecute(MGConnectionManager.MGResponse response) {

            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }

            // A null response has already been replaced by a default one, so a failed request also
            // lands in the else branch.
            if (MGConnectionManager.getResultCode(response.resultCode) == 0) {
                ArrayList<WorksInfo.VolumeData> volumeDataList = null;
                byte[] body = response.body;
                if (body == null) {
                    Log.e("PUBLIS", "WorksInfoConnectTools::parseWorksVolumeListJson() is null.");
                } else {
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
                            // The total page count from the response is copied into every
                            // VolumeData.
                            int totalPages = volumeForGson.total_pages;
                            for (WorkVolumeForGson.VolumeContents contents : volumeForGson.contents) {
                                String contentId = contents.content_id;
                                String coverUrl = contents.cover_url;
                                int serialVolume = contents.serial_volume;
                                String name = contents.name;
                                int priceInCoin = contents.price_in_coin;
                                parsedList.add(new WorksInfo.VolumeData(totalPages, contentId, coverUrl, serialVolume,
                                        name, priceInCoin));
                            }
                            volumeDataList = parsedList;
                        }
                    }
                }
                // Called even when volumeDataList is null after a missing body or a parse failure.
                listener.onSuccess(response.statusCode, volumeDataList);
            } else {
                //データは無い
                listener.onError(response.statusCode);
            }
        }
    }

    /**
     * ランキングを取得する
     */
    public static class RankingListTask extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {

        @Override
        public MGConnectionManager.MGResponse doInBackground(Void... voids) {
            // The query asks for periodicals only and uses the
            // within_days_from_periodical_start_date filter, with page fixed to 1.
            StringBuilder url = new StringBuilder(MGConnectionManager.API_ENDPOINT_WORKLIST);
            PathUtils2.appendAll(url, "?aid=", "YOUR_APP_ID", "&aver=", "1.2.23");
            return MGConnectionManager.request(url.append("&is_periodical=true").append("&page=1&per_page=").append(0)
                    .append("&within_days_from_periodical_start_date=").append(0).toString(), null, true, true, -1, -1);
        }

        @Override
        public void onPostExecute(MGConnectionManager.MGResponse response) {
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
                    if (works != null) {
                        ArrayList<RankingItem> rankingItems = new ArrayList<>();
                        for (RankingDataForGson.Works work : works) {
                            RankingDataForGson.Image image = work.image;
                            // A missing image gives a null URL instead of failing.
                            String imageUrl = image == null ? null : image.url;
                            String workIdToken = work.work_id_token;
                            String title = work.title;
                            StringBuilder sb = new StringBuilder();
                            for (RankingDataForGson.Authors authors : work.authors) {
                                // Puts a slash before every author except the first, so the names
                                // read as "A/B".
                                if (!sb.toString().isEmpty()) {
                                    sb.append("/");
                                }
                                sb.append(authors.name);
                            }
                            String authorNames = sb.toString();
                            String catchphrase = work.custom_fields.catchphrase;
                            // An empty catchphrase becomes null, and a null one stays null.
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
}

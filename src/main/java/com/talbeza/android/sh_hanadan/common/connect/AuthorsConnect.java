/*
 * Requests one page of the author list from the authors API on a new minimum-priority thread and
 * reports the outcome through GetAuthorsListener. The URL carries the app id and version, a fixed
 * name_kana sort, and optional tags, first character, page and per-page values. The JSON body is
 * streamed with a JsonReader: total_pages gives the page count, and the authors array is converted
 * in batches through the static connectTools. A null response yields onError(-4), a non-zero
 * result code yields onError with that code, and anything else yields onSuccess.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.AuthorsConnectTools;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.util.GeneralWebApiParamCreater;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 作家一覧、作家ページに関する通信用クラスです。
 */
public class AuthorsConnect {
    /** インスタンス */
    public static AuthorsConnect instance;
    /**
     * Shared by every call, it supplies gson, mapType and parseAuthors for the authors array. It
     * is not assigned in this class, so it must be set before a response containing authors is
     * parsed.
     */
    public static AuthorsConnectTools connectTools;

    /**
     * 作家一覧取得結果リスナー
     */
    public interface GetAuthorsListener {
        /**
         * Both callbacks run on the background thread started by getAuthorsList, not on the
         * caller's thread.
         */
        void onSuccess(int responseCode, List<AuthorsConnectTools.AuthorsGetItemInfo> authorsGetItemInfoList, int totalPages);
        /**
         * Receives -4 when no response came back; otherwise it receives the non-zero code from
         * MGConnectionManager.getResultCode.
         */
        void onError(int responseCode);
    }

    /**
     * インスタンスを取得する関数です。
     */
    public static AuthorsConnect getInstance() {
        // Created on the first call and returned unchanged afterwards.
        if (instance != null) {
            return instance;
        }
        instance = new AuthorsConnect();
        return instance;
    }

    /**
     * 作家一覧を取得する関数です。
     * @param appId AID
     * @param appVersion AVER
     * @param tagGroupName タググループネーム
     * @param page ページ番号
     * @param perPage 1ページあたりに返される一覧の項目数
     * @param firstCharacter first_character
     * @param listener リスナー
     */
    public void getAuthorsList(final String appId, final String appVersion
            , final LinkedHashMap tagGroupName
            , final int page, final int perPage, final String firstCharacter, final GetAuthorsListener listener) {

        // All request and parsing work happens on this new thread; getAuthorsList returns as soon
        // as the thread is started.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder strParam = new StringBuilder(MGConnectionManager.authorsApiUrl);
                String encodedTagStr = GeneralWebApiParamCreater.createTagsParam(tagGroupName);
                int currentPage = page;
                int itemNum = perPage;
                String firstCharacterStr = firstCharacter;

                strParam.append("?AID=").append(appId).append("&AVER=").append(appVersion);

                // The do-while(false) runs its body exactly once and only groups the optional
                // parameters.
                do {
                    try {
                        // Authors are requested in ascending name_kana order. The value is
                        // URL-encoded because it holds a space, and if encoding throws, ORDER is
                        // left out.
                        String encodeName = StringUtils.urlEncode("name_kana asc");
                        strParam.append("&ORDER=").append(encodeName);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (encodedTagStr != null) {
                        strParam.append("&tags=").append(encodedTagStr);
                    }

                    // firstCharacter is appended as given; null omits the parameter.
                    if (firstCharacterStr != null) {
                        strParam.append("&first_character=").append(firstCharacterStr);
                    }

                    // -1 is the sentinel for leaving a paging parameter out: page 3 with perPage
                    // -1 adds only &PAGE=3.
                    if (currentPage != -1) {
                        strParam.append("&PAGE=").append(currentPage);
                    }
                    if (itemNum != -1) {
                        strParam.append("&PER_PAGE=").append(itemNum);
                    }
                } while (false);

                String targetUrl = strParam.toString();

                MGConnectionManager.MGResponse response = MGConnectionManager.request(targetUrl, null, null, true, true
                        , null, null, null, MGConnectionManager.DEFAULT_CONNECT_TIMEOUT, MGConnectionManager.DEFAULT_READ_TIMEOUT, null);

                if (response == null) {
                    Log.e("PUBLIS", "AuthorsConnect::getAuthorsList() failed to get author error");
                    if (listener != null) { listener.onError(-4); }
                } else {
                    // Only 0 counts as success; any other mapped code goes to onError.
                    int code = MGConnectionManager.getResultCode(response.resultCode);
                    if (code != 0) {
                        Log.w("PUBLIS", "AuthorsConnect::getAuthorsList() failed to get author code=" + code);
                        if (listener != null) { listener.onError(code); }
                    } else {
                        // pages stays 0 unless the whole JSON object is read without an exception.
                        int pages = 0;
                        List<AuthorsConnectTools.AuthorsGetItemInfo> itemInfo = new ArrayList<AuthorsConnectTools.AuthorsGetItemInfo>();
                        byte[] data = response.body;

                        if (data != null) {
                            JsonReader reader = null;
                            try {
                                // InputStreamReader with no charset uses the platform default,
                                // which is UTF-8 on Android.
                                reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(data)));
                                reader.beginObject();
                                int parsedPages = 0;
                                try {
                                    while (reader.hasNext()) {
                                        String name = reader.nextName();
                                        if (name.equals("total_entries")) {
                                            // total_entries is read past, and any other unknown
                                            // key is skipped below, so extra fields do not stop
                                            // parsing.
                                            reader.skipValue();
                                        } else if (name.equals("total_pages")) {
                                            parsedPages = reader.nextInt();
                                        } else if (name.equals("authors")) {
                                            reader.beginArray();
                                            try {
                                                ArrayList<AuthorsConnectTools.AuthorsGetItemInfo> convertedItems = new ArrayList<>();
                                                // Authors are decoded as maps twenty at a time and
                                                // converted per batch, so an array of 45 goes
                                                // through parseAuthors with 20, 20 and 5 maps.
                                                // convertedItems is cleared before each batch so
                                                // each author is added to itemInfo once.
                                                while (reader.hasNext()) {
                                                    // 20件ずつ読み込んで変換する
                                                    ArrayList parsedItems = new ArrayList<>();
                                                    for (int i = 0; i < 20 && reader.hasNext(); i++) {
                                                        parsedItems.add(connectTools.gson.fromJson(reader, connectTools.mapType));
                                                    }
                                                    convertedItems.clear();
                                                    connectTools.parseAuthors(parsedItems, convertedItems);
                                                    itemInfo.addAll(convertedItems);
                                                }
                                            } finally {
                                                reader.endArray();
                                            }
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                } finally {
                                    reader.endObject();
                                }
                                // Assigned only after endObject succeeds, so a failure partway
                                // through reports 0 pages.
                                pages = parsedPages;
                            } catch (JsonSyntaxException e) {
                                Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() JsonSyntaxException parse error");
                                e.printStackTrace();
                            } catch (JsonIOException e) {
                                Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() JsonIOException parse error");
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() IllegalStateException parse error");
                                e.printStackTrace();
                            } catch (IOException e) {
                                Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() IOException parse error");
                                e.printStackTrace();
                            } catch (ClassCastException e) {
                                Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() ClassCastException parse error");
                                e.printStackTrace();
                            } finally {
                                // The reader is closed whether parsing finished or failed.
                                if (reader != null) {
                                    try {
                                        reader.close();
                                    } catch (IOException e) {
                                        Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() reader close error");
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            // A null body is still reported as success, with an empty list and 0
                            // pages.
                            Log.e("PUBLIS", "AuthorsConnectTools::parseAuthorsJson() param error");
                        }

                        if (listener != null) { listener.onSuccess(code, itemInfo, pages); }
                    }
                }
            }
        });
        // Runs at the lowest Java thread priority.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}

/*
 * Wraps HTTP(S) traffic to the store and CDN. The URL constants feed request, requestPost,
 * requestDelete and the download helpers, all of which end in execute. execute opens an
 * HttpURLConnection, adds the user agent, cookies and conditional headers, writes form bodies for
 * POST and reads the reply into memory or a file. Result codes from the X-Result-Code header or
 * the JSON body map to integer error codes through getResultCode. Static state (offline, cookies,
 * databaseManager, runningCount) gates every execute call, and requestWithCache adds on-disk
 * caching keyed by stored ETags.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ストア・CDNサーバーとの通信を行うクラス
 *
 * Every request is a plain HTTP(S) call through HttpURLConnection to a URL built from
 * SLIM.storeUrl / SLIM.cdnUrl. The server answers JSON whose "result" member is the result code
 * ("000" is success); getResultCode turns it into the app's error code (0 is success).
 */
public class MGConnectionManager {
    public static final String TAG = "PUBLIS";

    /* ====  ====  ====  ====  ====  API のURL  ====  ====  ====  ==== */
    // Callers append the query ("?aid=..."), so none of these ends with '?'.
    public static final String BASE_URL = SLIM.storeUrl("api4app/v1/auth");
    public static final String ADD_USER_URL = SLIM.storeUrl("api4app/v1/auth/add_user");
    /**
     * baseUrl is the only non-final URL here, so it can be reassigned at run time, unlike the
     * constants around it.
     */
    public static String baseUrl = SLIM.storeUrl("api4app/v1/next_content");
    public static final String AUTH_URL = SLIM.storeUrl("accounts/auth");
    public static final String MY_CHECK_URL = SLIM.storeUrl("api4app/v1/my_check");
    public static final String LOOK_INSIDE_URL = SLIM.storeUrl("api4app/v1/look_inside");
    public static final String PPV_RIGHTS_URL = SLIM.storeUrl("api4app/v1/ppv_rights");
    /** 権利ごとに "/{id}/license" を付ける */
    public static final String PPV_LICENSE_URL = PPV_RIGHTS_URL;
    public static final String PPV_RENTAL_RIGHTS_URL = SLIM.storeUrl("api4app/v1/ppv_rental_rights");
    /**
     * Like PPV_LICENSE_URL, this is just the rights URL; the per-right path is appended to it.
     */
    public static final String PPV_RENTAL_LICENSE_URL = PPV_RENTAL_RIGHTS_URL;
    /** page, per_page */
    public static final String CONTENTS_LIST_URL_FORMAT = SLIM.storeUrl("api4app/v1/contents?page=%d&per_page=%d");
    /** 連載名, page, per_page */
    public static final String SERIAL_CONTENTS_LIST_URL_FORMAT = SLIM.storeUrl("api4app/v1/contents?serial_name=%s&page=%d&per_page=%d");
    /** 号名, page, per_page */
    public static final String ISSUE_CONTENTS_LIST_URL_FORMAT = SLIM.storeUrl("api4app/v1/issues?issue_name=%s&page=%d&per_page=%d");
    /** 配信ID, page, per_page */
    public static final String DELIVERY_CONTENTS_LIST_URL_FORMAT = SLIM.storeUrl("api4app/v1/contents?individual_sequential_delivery_id=%s&page=%d&per_page=%d");
    /** メタコンテンツID */
    public static final String SUB_CONTENTS_URL_FORMAT = SLIM.storeUrl("api4app/v1/contents/%s/sub_contents");
    public static final String SERIAL_CONTENTS_URL = SLIM.storeUrl("api4app/v1/serial_contents");
    /**
     * Sub-contents of serials use the same endpoint as SERIAL_CONTENTS_URL.
     */
    public static final String SERIAL_SUB_CONTENTS_URL = SERIAL_CONTENTS_URL;
    public static final String SERIALS_LIST_URL = SLIM.storeUrl("api4app/v1/serials");
    /** タググループID */
    public static final String TAG_GROUP_URL_FORMAT = SLIM.storeUrl("api4app/v1/tag_groups/%s/tags");
    public static final String authorsApiUrl = SLIM.storeUrl("api4app/v1/authors");
    public static final String API_ENDPOINT_WORKLIST = SLIM.storeUrl("api4app/v2/works");
    /** 完結作品も作品一覧から (periodical_status=finished を付けて) 取る */
    public static final String API_ENDPOINT_SERIES_END = API_ENDPOINT_WORKLIST;
    public static final String DAILY_EPISODE_SETTING_URL = SLIM.storeUrl("api4app/v1/daily_episode/setting");
    public static final String DAILY_EPISODE_SERIES_URL = SLIM.storeUrl("api4app/v1/daily_episode/series");
    public static final String FREE_DOWNLOAD_URL = SLIM.storeUrl("api4app/v1/free_downloads");
    /**
     * Subscription free downloads share the free-download endpoint.
     */
    public static final String SUBSCRIPTION_FREE_DOWNLOAD_URL = FREE_DOWNLOAD_URL;
    public static final String REWARD_INFO_URL = SLIM.storeUrl("api4app/v1/coins/reward_info");
    public static final String AD_REWARD_URL = SLIM.storeUrl("api4app/v1/coins/ad_rewards");
    public static final String ALREADY_ACHIEVES_URL = SLIM.storeUrl("api4app/v1/coins/already_achieves");
    public static final String READING_CONTENT_COMPLETION_URL = SLIM.storeUrl("api4app/v1/coins/reading_content_completion");
    /**
     * This is the only URL here ending in '/', so anything appended follows the slash directly.
     */
    public static final String CUSTOM_EVENT_COMPLETION_URL = SLIM.storeUrl("api4app/v1/coins/custom_event_completion/");
    public static final String CONTINUOUS_LOGIN_BONUS_URL = SLIM.storeUrl("api4app/v1/coins/continuous_login_bonus");
    /** イベントID */
    public static final String USER_EVENT_HISTORIES_URL_FORMAT = SLIM.storeUrl("api4app/v1/coins/events/%s/histories");
    public static final String COIN_HISTORIES_URL = SLIM.storeUrl("api4app/v1/coins/histories");
    public static final String storeCoinProductsUrl = SLIM.storeUrl("api4app/v1/coins/products");
    public static final String coinCheckoutsUrl = SLIM.storeUrl("api4app/v1/coins/checkouts");
    public static final String takeoverCodeUrl = SLIM.storeUrl("api4app/v1/takeovers/code");
    public static final String takeoverPostUrl = SLIM.storeUrl("api4app/v1/takeovers");
    public static final String INQUIRY_CATEGORY_URL = SLIM.storeUrl("api4app/v1/inquiry_categories");
    /** 送信するビューアーのバージョン */
    public static final String VIEWER_VERSION = "1.2.23";

    /** 通信の結果 */
    public static class MGResponse {
        /** HTTPステータスコード (応答が無い場合 0) */
        public int statusCode = 0;
        /** 応答の本文 */
        public byte[] body = null;
        /** サーバーの結果コード (本文の "result"。"000" が成功) */
        public String resultCode = "L08";
        /** サーバーのメッセージ (本文の "message") */
        public String message = null;
        /**
         * Copied from the Last-Modified and ETag reply headers; they can be passed back as
         * ifModifiedSince and eTag to ask for a conditional reply.
         */
        public String lastModified = null;
        public String eTag = null;
        /** 応答の Date ヘッダー */
        public Date date = null;
        /**
         * execute sets this to the url argument before any GET parameters are appended, so it does
         * not show the query built from postData.
         */
        public String requestUrl = null;
        /** ファイルに保存した場合のディレクトリ */
        public String resultPath = null;
        /** 応答の Set-Cookie (名前と値。無ければ null) */
        public HashMap<String, String> cookies = null;
    }

    /** ダウンロードの進捗の通知先 */
    public interface DownloadProgressNotifycationListener {
        /**
         * Receives a percentage that readToFile computes as bytes so far times 100 divided by
         * Content-Length, and only when that length is positive.
         */
        void onProgress(int downloadProgress);
    }

    /**
     * While this is null, withAuthParams adds no did, requestWithCache neither reads nor stores
     * ETags, and clearEtagStore and updateAppliStartCount do nothing.
     */
    public static volatile MGDatabaseManager databaseManager;
    /**
     * Sent as the User-Agent header by every execute call that reaches the network.
     */
    public static volatile String userAgent = "SHXM07A";
    /** 利用者の操作で取り消された通信の状態 (取り消しが無ければ null) */
    public static volatile String cancelState = null;
    /** 次の通信から送る Cookie (null: 送らない) */
    public static volatile Map<String, String> cookies = null;
    /** メンテナンス中の応答の本文 (表示されたら null に戻す) */
    public static String maintenanceReplyBody = null;
    /**
     * When true, execute returns resultCode "L01" with statusCode 0 without opening a connection.
     */
    public static volatile boolean offline = false;
    /**
     * Only setOffline and resetState change this flag here.
     */
    public static volatile boolean authenticated = false;
    /**
     * Counts execute calls in flight; isBusy reports true while it is above zero.
     */
    public static final AtomicInteger runningCount = new AtomicInteger();
    /** ログインの応答を読むときの接続先 (AccountAuthConnection.toErrorCode): 認証API */
    public static final String connectionSetting = AUTH_URL;

    /**
     * Values are in milliseconds; execute falls back to these whenever the timeout it is given is
     * zero or negative.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    public static final int DEFAULT_READ_TIMEOUT = 60000;

    /* ====  ====  ====  ====  ====  状態  ====  ====  ====  ==== */

    public static boolean isOffline() {
        return offline;
    }

    public static void setOffline(boolean isOffline) {
        offline = isOffline;
        if (!isOffline) {
            // setOffline(false) follows a successful authentication.
            authenticated = true;
        }
    }

    /** 通信中か */
    public static boolean isBusy() {
        return runningCount.get() > 0;
    }

    /** 通信の前に呼ぶ。クッキーを扱えるようにする */
    public static synchronized void prepareConnection() {
        // Installs one process-wide CookieManager. From then on, HttpURLConnection stores and
        // resends cookies through it, in addition to the Cookie header that execute builds from
        // cookies. synchronized keeps two threads from both installing a manager.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    /** 一覧のETagを消して、次回は一覧をすべて取り直す */
    public static void clearEtagStore() {
        // The volatile field is read once into a local, so the null check and the call see the
        // same manager; updateAppliStartCount, withAuthParams and requestWithCache use the same
        // pattern.
        MGDatabaseManager manager = databaseManager;
        if (manager != null) {
            // "etag_store" is the prefix requestWithCache puts before each tag's stored ETag key,
            // so afterwards cached lists are requested without If-None-Match.
            manager.removePreferencesContaining("etag_store");
        }
    }

    /** 通信の状態を初期に戻す(認証もやり直す) */
    public static void resetState() {
        // Clears the authenticated flag and every stored list ETag together.
        authenticated = false;
        clearEtagStore();
    }

    /** 別のデバイスで起動された */
    public static void onDeviceChanged() {
        resetState();
    }

    /** アカウントにサインインした */
    public static void onSignIn() {
        clearEtagStore();
    }

    /** アプリの起動回数を数える */
    public static void updateAppliStartCount() {
        MGDatabaseManager manager = databaseManager;
        if (manager == null) {
            return;
        }
        // The count is stored as text. A missing or unparsable value counts as 0, so the first
        // launch stores "1" and a stored "4" becomes "5".
        String count = manager.getPreferenceString("APPLI_START_COUNT");
        int n = 0;
        try {
            n = count == null ? 0 : Integer.parseInt(count);
        } catch (NumberFormatException e) {
            n = 0;
        }
        manager.savePreferenceString("APPLI_START_COUNT", String.valueOf(n + 1));
    }

    /* ====  ====  ====  ====  ====  結果コード  ====  ====  ====  ==== */

    /** 本文のJSONの結果コード ("result_code"、なければ "result") を返す(読めない場合 null) */
    public static String parseResult(byte[] body) {
        // Returns null when the body is empty, not valid JSON or not a JSON object.
        JsonObject obj = parseJsonObject(body);
        if (obj == null) {
            return null;
        }
        // "result_code" is checked before "result". A primitive of any kind is accepted, so
        // {"result":0} yields "0", which getResultCode maps to 0.
        for (String key : new String[]{"result_code", "result"}) {
            if (obj.has(key) && obj.get(key).isJsonPrimitive()) {
                return obj.get(key).getAsString();
            }
        }
        return null;
    }

    public static JsonObject parseJsonObject(byte[] body) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            // The String constructor with a charset name declares UnsupportedEncodingException,
            // which is an IOException, and Gson reports malformed JSON with a RuntimeException;
            // both become null.
            JsonElement e = JsonParser.parseString(new String(body, "UTF-8"));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    /** 本文の結果コードをアプリのエラーコードにする */
    public static int parseResultCode(byte[] body) {
        // A null body means no reply and gives -4. An empty or non-JSON body makes parseResult
        // return null, which getResultCode also maps to -4.
        if (body == null) {
            return -4;
        }
        return getResultCode(parseResult(body));
    }

    /** 結果コードの文字列をアプリのエラーコードにする */
    public static int parseResultCode(String resultCode) {
        // Same as getResultCode(String); kept as an overload next to the byte[] version.
        return getResultCode(resultCode);
    }

    /**
     * サーバーの結果コードをアプリのエラーコードにする。
     * 数字の結果コードは符号を変えた値 ("000": 0 成功, "039": -39 日刊連載の設定なし,
     * "404": -404 ...)。ただし "003" (変更なし) は 3、"402" (未購入、要購入) は 5 ("005" は -5 認証切れ)、
     * 購入・コインのコードは CoinBonusEventTools が表示に戻す対応のとおり ("418": -26 購入済み,
     * "419": -27 価格変更, "421": -28 コイン不足 ...)。
     * アプリ内の "L01" は -4 (通信失敗), "L04" は -7 (取り消し), "L08" などその他は -1。null (応答なし) は -4。
     */
    public static int getResultCode(String resultCode) {
        // A null code means no reply from the server and is treated like a connection failure.
        if (resultCode == null) {
            return -4;
        }
        switch (resultCode) {
            case "003":
                // "no update" is not an error: the sync targets compare it with 3
                return 3;
            case "402":
                // payment required (licence check of a content not bought yet): MGPurchaseContentsManager$23 starts its purchase on 5
                return 5;
            // Each explicit case replaces the plain negation; for example "418" would otherwise
            // give -418, but it yields -26.
            case "418":
                return -26;
            case "419":
                return -27;
            case "421":
                return -28;
            case "422":
                return -29;
            case "012":
                return -30;
            case "013":
                return -44;
            case "403":
                return -31;
            case "405":
                return -32;
            case "423":
                return -33;
            case "424":
                return -34;
            case "425":
                return -35;
            case "426":
                return -36;
            case "502":
                return -37;
            // "L01" and "L04" are the local codes that execute sets for a connection failure and
            // for a cancelled file download.
            case "L01":
                return -4;
            case "L04":
                return -7;
            default:
                // Digit-only codes are negated, so "000" gives 0 and "039" gives -39; anything
                // else, such as "L08", gives -1. A digit string too long for int makes parseInt
                // throw NumberFormatException.
                return resultCode.matches("[0-9]+") ? -Integer.parseInt(resultCode) : -1;
        }
    }

    /** HTTPステータスをアプリのエラーコードにする (0: 応答なし は -4) */
    public static int getResultCode(int statusCode) {
        // Status 0 means execute got no reply, because it was offline or hit an IOException.
        if (statusCode == 0) {
            return -4;
        }
        // A 304 Not Modified counts as success like any 2xx, so a cached list reply is not an
        // error. Other statuses are negated: 404 gives -404 and 503 gives -503.
        if ((statusCode >= 200 && statusCode < 300) || statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return 0;
        }
        return -statusCode;
    }

    /** アプリのエラーコードを結果コードの形にする (getResultCode の逆) */
    public static String errorCodeToString(int errorCode) {
        // Traces: -4 gives "L01", -7 gives "L04", 0 gives "000", -39 gives "039" and -404 gives
        // "404".
        if (errorCode == -4) {
            return "L01";
        }
        if (errorCode == -7) {
            return "L04";
        }
        // Positive codes and -1 fall through to "L08". The explicitly remapped codes do not come
        // back as their server strings: 3 gives "L08" and -26 gives "026".
        if (errorCode <= 0 && errorCode != -1) {
            return String.format(java.util.Locale.US, "%03d", -errorCode);
        }
        return "L08";
    }

    /** エラーダイアログに添える詳細 */
    public static String getErrorDetail(int errorCode) {
        return errorCodeToString(errorCode);
    }

    /** 通信できなかったことを表すエラーコードか */
    public static boolean isNetworkError(int errorCode) {
        // Only -4, the code for no reply, counts as a network error.
        return errorCode == -4;
    }

    public static String createJsonArrayString(List<String> values) {
        // Gson writes a JSON array of strings, for example ["a","b"]; a null list gives the text
        // "null".
        return new Gson().toJson(values);
    }

    /* ====  ====  ====  ====  ====  通信  ====  ====  ====  ==== */

    /**
     * リクエストを送る。
     * @param url 送り先
     * @param postData "KEY=value&..." 形式のパラメーター (null: なし)
     * @param needsAuth デバイスIDなど認証のパラメーターを付けるか
     * @param isGetRequest true: GET (postData はクエリーに付ける), false: POST
     * @param retryCount 通信できなかった時に試す回数 (1 未満は 1 回)
     * @param retryIntervalMs 次に試すまでの時間(ms)
     * @return 応答 (url が null なら null)
     */
    public static MGResponse request(String url, String postData, boolean needsAuth, boolean isGetRequest,
                                     int retryCount, long retryIntervalMs) {
        // A null url returns null rather than an MGResponse, so callers must check before reading
        // fields.
        if (url == null) {
            return null;
        }
        // retryCount below 1 still makes one attempt. With retryCount 3 and no reply each time,
        // there are three attempts with two sleeps between them.
        int attempts = Math.max(1, retryCount);
        MGResponse response = null;
        for (int i = 0; i < attempts; i++) {
            response = request(url, postData, null, needsAuth, isGetRequest, null, null, null,
                    DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, null);
            // Only statusCode 0 triggers another attempt, which covers being offline and
            // IOExceptions; any HTTP reply, including 500, ends the loop.
            if (response.statusCode != 0 || i == attempts - 1) {
                break;
            }
            try {
                Thread.sleep(Math.max(0, retryIntervalMs));
            } catch (InterruptedException e) {
                // An interrupt ends the retries and returns the last response.
                break;
            }
        }
        return response;
    }

    /**
     * POST で送る (request の POST 版)。4番目の引数は呼び出し元が true/false を渡すが、コードから意味が読めないので使わない。
     */
    public static MGResponse requestPost(String url, String postData, boolean needsAuth, boolean flag,
                                         int retryCount, long retryIntervalMs) {
        return request(url, postData, needsAuth, false, retryCount, retryIntervalMs);
    }

    /** POST で送る (requestPost と同じ。最後の引数も意味が読めないので使わない)。 */
    public static MGResponse connectPost(String url, String postData, boolean needsAuth, boolean flag,
                                         int retryCount, long retryIntervalMs, boolean flag2) {
        return requestPost(url, postData, needsAuth, flag, retryCount, retryIntervalMs);
    }

    /** 次の通信から送る Cookie を設定する (null: 送らない) */
    public static void setCookies(Map<String, String> cookieStore) {
        // The map is kept by reference, so later changes the caller makes to it appear in the
        // Cookie header of later requests.
        cookies = cookieStore;
    }

    /**
     * リクエストを送る(詳細を指定する版)。
     * @param headers 付けるHTTPヘッダー (null: なし)
     * @param ifModifiedSince 前回の Last-Modified (null: 付けない)
     * @param eTag 前回の ETag (null: 付けない)
     * @param destPath 本文を保存するファイル (null: メモリーに読む)
     */
    public static MGResponse request(String url, String postData, Map<String, String> headers, boolean needsAuth,
                                     boolean isGetRequest, String ifModifiedSince, String eTag, String destPath,
                                     int connectTimeout, int readTimeout, MGTaskManager.Cancellable cancellable) {
        // false maps to "POST"; execute treats every method other than "POST" as GET-like and puts
        // the parameters in the query.
        return execute(url, postData, headers, needsAuth, isGetRequest ? "GET" : "POST", ifModifiedSince, eTag, destPath,
                connectTimeout, readTimeout, null, cancellable);
    }

    /** url のものを削除する(HTTP DELETE) */
    public static MGResponse requestDelete(String url, boolean needsAuth) {
        // DELETE sends no body; because execute treats it like GET, the did auth parameter goes
        // into the query string.
        return execute(url, null, null, needsAuth, "DELETE", null, null, null, DEFAULT_CONNECT_TIMEOUT,
                DEFAULT_READ_TIMEOUT, null, null);
    }

    /**
     * Appends did=<DID> from preferences, with '&' when params is non-empty: "CID=1" becomes
     * "CID=1&did=<DID>". A null params becomes "" rather than null, and without a stored DID the
     * text is returned unchanged.
     */
    public static String withAuthParams(String params) {
        MGDatabaseManager manager = databaseManager;
        String did = manager == null ? null : manager.getPreferenceString("DID");
        StringBuilder sb = new StringBuilder(params == null ? "" : params);
        if (did != null) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append("did=").append(did);
        }
        return sb.toString();
    }

    public static MGResponse execute(String url, String postData, Map<String, String> headers, boolean needsAuth,
                                     String method, String ifModifiedSince, String eTag, String destPath,
                                     int connectTimeout, int readTimeout,
                                     DownloadProgressNotifycationListener listener,
                                     MGTaskManager.Cancellable cancellable) {
        // Each call starts from a fresh MGResponse with statusCode 0 and resultCode "L08", which
        // survive if nothing overwrites them.
        MGResponse response = new MGResponse();
        response.requestUrl = url;
        // This shortcut leaves runningCount untouched and statusCode 0, so request's retry loop
        // treats it as a failed attempt and sleeps between tries.
        if (offline) {
            response.resultCode = "L01";
            return response;
        }
        String params = needsAuth ? withAuthParams(postData) : postData;
        String target = url;
        // True for GET and DELETE, which both send their parameters in the query.
        boolean isGetRequest = !"POST".equals(method);
        if (isGetRequest && params != null && params.length() > 0) {
            // Query joining: with no '?' in the url, the parameters follow a '?'; with a url
            // ending in '?' or '&' they are appended directly; otherwise a '&' is added first. For
            // example, ".../contents?page=1&per_page=20" plus "did=X" gives
            // "...per_page=20&did=X".
            target = url + (url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?") + params;
        }
        // Incremented before the try, so the decrement in finally balances it even when opening
        // the connection fails.
        runningCount.incrementAndGet();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(connectTimeout > 0 ? connectTimeout : DEFAULT_CONNECT_TIMEOUT);
            connection.setReadTimeout(readTimeout > 0 ? readTimeout : DEFAULT_READ_TIMEOUT);
            connection.setRequestProperty("User-Agent", userAgent);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    connection.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            // The volatile map is read once so that the emptiness check and the loop see the same
            // map.
            Map<String, String> sendCookies = cookies;
            if (sendCookies != null && !sendCookies.isEmpty()) {
                StringBuilder cookie = new StringBuilder();
                for (Map.Entry<String, String> c : sendCookies.entrySet()) {
                    if (cookie.length() > 0) {
                        cookie.append("; ");
                    }
                    // Cookies are joined as "a=1; b=2" without any encoding of names or values.
                    cookie.append(c.getKey()).append('=').append(c.getValue());
                }
                connection.setRequestProperty("Cookie", cookie.toString());
            }
            if (ifModifiedSince != null) {
                connection.setRequestProperty("If-Modified-Since", ifModifiedSince);
            }
            if (eTag != null) {
                connection.setRequestProperty("If-None-Match", eTag);
            }
            // The method must be set before getOutputStream, which connects.
            connection.setRequestMethod(method);
            if (!isGetRequest) {
                // The POST body is the parameters, including did when needsAuth is set. A null
                // body is sent as an empty form with Content-Length 0.
                byte[] body = (params == null ? "" : params).getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Fixed-length streaming sends the body without buffering it, and it requires
                // exactly body.length bytes to be written.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream os = connection.getOutputStream();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
            }
            // getResponseCode sends the request, if not already sent, and waits for the status
            // line.
            response.statusCode = connection.getResponseCode();
            response.lastModified = connection.getHeaderField("Last-Modified");
            response.eTag = connection.getHeaderField("ETag");
            List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                response.cookies = new HashMap<>();
                for (String setCookie : setCookies) {
                    // Only the name=value pair before the first ';' is kept, so "sid=abc; Path=/"
                    // stores sid mapped to abc. Pairs with no name, such as "=x", are skipped, and
                    // a later cookie with the same name overwrites an earlier one.
                    String pair = setCookie.split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        response.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
            long date = connection.getDate();
            // getDate returns 0 when there is no Date header, which leaves date null.
            response.date = date > 0 ? new Date(date) : null;
            // Error statuses are read from the error stream, which can be null; in that case body
            // stays null.
            InputStream in = response.statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try {
                    // Only a 200 is written to destPath; any other status, such as 404, is read
                    // into memory even when destPath is set.
                    if (destPath != null && response.statusCode == HttpURLConnection.HTTP_OK) {
                        if (!readToFile(in, destPath, connection.getContentLength(), listener, cancellable)) {
                            // A cancelled download returns "L04" (-7) while statusCode stays 200,
                            // and resultPath stays null. readToFile also returns false when the
                            // final rename fails, which is reported the same way.
                            response.resultCode = "L04";
                            return response;
                        }
                        // resultPath is the directory holding the saved file, not the file itself.
                        response.resultPath = new File(destPath).getParent();
                    } else {
                        response.body = readAll(in);
                    }
                } finally {
                    in.close();
                }
            }
            if (response.statusCode == HttpURLConnection.HTTP_UNAVAILABLE && response.body != null) {
                synchronized (MGConnectionManager.class) {
                    // The 503 reply text is kept for the maintenance display; the field is not
                    // volatile, so the write is made under the class lock.
                    maintenanceReplyBody = new String(response.body, "UTF-8");
                }
            }
            // A result code in the X-Result-Code header takes priority over one in the JSON body.
            String result = connection.getHeaderField("X-Result-Code");
            if (result == null) {
                result = parseResult(response.body);
            }
            JsonObject obj = parseJsonObject(response.body);
            if (obj != null && obj.has("message") && !obj.get("message").isJsonNull()) {
                response.message = obj.get("message").getAsString();
            }
            if (result != null) {
                response.resultCode = result;
            } else {
                // With no result code anywhere, the code comes from the status: 200 or 304 gives
                // "000", and 404 gives "404".
                response.resultCode = errorCodeToString(getResultCode(response.statusCode));
            }
        } catch (IOException e) {
            Log.e(TAG, "MGConnectionManager:execute() " + url + " " + e);
            // statusCode is reset to 0 even if a status was already read before reading the body
            // failed, so request retries such calls.
            response.statusCode = 0;
            response.resultCode = "L01";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            runningCount.decrementAndGet();
        }
        return response;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads to end of stream and returns everything as one array; an empty stream gives a
        // zero-length array.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** 本文をファイルに書く。取り消された場合は書きかけを消して false */
    public static boolean readToFile(InputStream in, String destPath, int length,
                                     DownloadProgressNotifycationListener listener,
                                     MGTaskManager.Cancellable cancellable) throws IOException {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            // If mkdirs fails, opening the FileOutputStream throws IOException, which execute
            // turns into "L01".
            parent.mkdirs();
        }
        // Data goes to a temporary file first, so an interrupted or cancelled download never
        // leaves a partial file at destPath.
        File tmp = new File(destPath + MGFileManager.tmpSuffix);
        OutputStream out = new FileOutputStream(tmp);
        long total = 0;
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                // Cancellation is checked after each read and before writing. On cancel, the
                // temporary file is deleted and any existing file at destPath is untouched.
                if (cancellable != null && cancellable.isTaskCancelled()) {
                    out.close();
                    tmp.delete();
                    return false;
                }
                out.write(buf, 0, n);
                total += n;
                if (listener != null && length > 0) {
                    // For a length of 1000, after 250 bytes this reports 25.
                    listener.onProgress((int) (total * 100 / length));
                }
            }
        } finally {
            out.close();
        }
        // The old file is deleted before the rename, and the rename result becomes the return
        // value.
        dest.delete();
        return tmp.renameTo(dest);
    }

    /**
     * ETagで一覧をキャッシュしながら取得する。変わっていなければ(304)キャッシュの本文を返す。
     * @param tag キャッシュの名前
     */
    public static MGResponse requestWithCache(String url, String tag, Map<String, String> headers, boolean needsAuth,
                                              boolean isGetRequest, MGFileManager fileManager, int connectTimeout,
                                              int readTimeout) {
        MGDatabaseManager manager = databaseManager;
        // Each tag gets its own cache file at tmp/cache/<tag>, and its ETag is stored under the
        // preference key "etag_store" followed by the tag.
        String cachePath = "tmp" + File.separatorChar + "cache" + File.separatorChar + tag;
        String storedTag = manager == null ? null : manager.getPreferenceString("etag_store" + tag);
        // Without the cached body on disk, the stored ETag is dropped, so the server cannot answer
        // 304 when there is nothing to fall back on.
        if (storedTag != null && !MGFileManager.exists(cachePath)) {
            storedTag = null;
        }
        MGResponse response = request(url, null, headers, needsAuth, isGetRequest, null, storedTag, null,
                connectTimeout, readTimeout, null);
        if (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            try {
                response.body = MGFileManager.readFile(cachePath);
            } catch (IOException e) {
                e.printStackTrace();
                // The cached copy cannot be read: fetch the whole list again without the ETag
                response = request(url, null, headers, needsAuth, isGetRequest, null, null, null,
                        connectTimeout, readTimeout, null);
            }
            // execute derived "000" from the bare 304, so the code is taken from the cached body
            // instead; it becomes null if that body has no result code.
            if (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                response.resultCode = parseResult(response.body);
            }
        }
        // Only a 200 with a body is cached, and the ETag is saved only after the file write
        // succeeds, so a stored tag has a file behind it.
        if (response.statusCode == HttpURLConnection.HTTP_OK && response.body != null && manager != null) {
            if (MGFileManager.writeFile(cachePath, response.body) && response.eTag != null) {
                manager.savePreferenceString("etag_store" + tag, response.eTag);
            }
        }
        // The list parsers read the cached copy of the body from this file.
        if (response.body != null && MGFileManager.exists(cachePath)) {
            response.resultPath = MGFileManager.toFullPath(cachePath, false);
        }
        return response;
    }

    /* ====  ====  ====  ====  ====  ダウンロード  ====  ====  ====  ==== */

    /**
     * url のファイルを destPath (書き込み先のルートからの相対パス) に保存する。
     * @param overwrite すでにあるファイルを置き換えるか (false ならあるファイルはそのまま)
     */
    public static MGResponse downloadToFile(String url, String destPath, boolean needsAuth, boolean overwrite,
                                            DownloadProgressNotifycationListener listener,
                                            MGTaskManager.Cancellable cancellable, MGFileManager fileManager) {
        String fullPath = MGFileManager.toFullPath(destPath, true);
        // When overwrite is false and the file exists, a 200/"000" response is built without any
        // network access, with resultPath set to the file's directory.
        if (!overwrite && new File(fullPath).exists()) {
            MGResponse response = new MGResponse();
            response.statusCode = HttpURLConnection.HTTP_OK;
            response.resultCode = "000";
            response.resultPath = new File(fullPath).getParent();
            return response;
        }
        MGResponse response = execute(url, null, null, needsAuth, "GET", null, null, fullPath,
                DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, listener, cancellable);
        // "000" is set only when the file was actually written; a cancelled download keeps "L04".
        if (response.statusCode == HttpURLConnection.HTTP_OK && response.resultPath != null) {
            response.resultCode = "000";
        }
        return response;
    }

    /**
     * コンテンツの一部のファイルを productId/fileName に保存する。
     * @param rootDirectory 保存したコンテンツのディレクトリ名(結果の resultPath になる)
     */
    public static MGResponse downloadFile(String url, String fileName, String productId, String rootDirectory,
                                          boolean needsAuth, DownloadProgressNotifycationListener listener,
                                          MGTaskManager.Cancellable cancellable, MGFileManager fileManager) {
        MGResponse response = downloadToFile(url, productId + File.separatorChar + fileName, needsAuth, true,
                listener, cancellable, fileManager);
        // On success the directory returned by downloadToFile is replaced with rootDirectory; on
        // failure resultPath is left as it was.
        if ("000".equals(response.resultCode)) {
            response.resultPath = rootDirectory;
        }
        return response;
    }

    /** 表紙を tmp/contentId に保存する */
    public static MGResponse downloadCover(String url, String contentId, boolean needsAuth, MGFileManager fileManager) {
        // Covers always overwrite tmp/<contentId>.
        return downloadToFile(url, "tmp" + File.separatorChar + contentId, needsAuth,
                true, null, null, fileManager);
    }

    /**
     * 注文を確認してコンテンツのデータを受け取る。
     * @param orderDate 注文日時
     * @param orderConfirmKind 注文確認の種類
     */
    public static MGResponse downloadContents(String orderDate, String url, String contentId, String orderConfirmKind,
                                              boolean needsAuth, DownloadProgressNotifycationListener listener,
                                              MGTaskManager.Cancellable cancellable, MGFileManager fileManager) {
        // Builds "CID=..&ORDER_DATE=..&KIND=..", leaving out null parts. Because destPath is null,
        // execute reads the reply into memory and the listener is never called.
        StringBuilder params = new StringBuilder("CID=").append(contentId);
        if (orderDate != null) {
            params.append("&ORDER_DATE=").append(orderDate);
        }
        if (orderConfirmKind != null) {
            params.append("&KIND=").append(orderConfirmKind);
        }
        return execute(url, params.toString(), null, needsAuth, "POST", null, null, null,
                DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, listener, cancellable);
    }

    /**
     * コンテンツのライセンスを確かめる。
     */
    public static MGResponse connectCheckLicense(Context context, String contentsId, String appId, String appVersion,
                                                 String deviceId, int formatId, String contentVersion) {
        // context is not used. The request is a POST with auth, so "did=<DID>" is appended after
        // the explicit "DID=" parameter, and up to three attempts are made one second apart.
        StringBuilder params = new StringBuilder("CID=").append(contentsId)
                .append("&AID=").append(appId)
                .append("&AVER=").append(appVersion)
                .append("&DID=").append(deviceId)
                .append("&FORMAT=").append(MGContentsManager.contentFormatName(formatId));
        if (contentVersion != null) {
            params.append("&CVER=").append(contentVersion);
        }
        return request(MY_CHECK_URL, params.toString(), true, false, 3, 1000L);
    }

    /**
     * 試し読みの注文を送る。
     * @param receipt 購入のレシート (null: なし)
     * @param mode 注文の種類
     */
    public static MGResponse lookInsideOrder(String url, Context context, String contentId, String productId,
                                             String nonce, String receipt, int mode, String token) {
        // Only receipt and token are URL-encoded with Uri.encode; the other values are inserted as
        // they are, and context is not used.
        StringBuilder params = new StringBuilder("CID=").append(contentId)
                .append("&PID=").append(productId)
                .append("&NONCE=").append(nonce)
                .append("&MODE=").append(mode);
        if (receipt != null) {
            params.append("&RECEIPT=").append(android.net.Uri.encode(receipt));
        }
        if (token != null) {
            params.append("&TOKEN=").append(android.net.Uri.encode(token));
        }
        return request(url, params.toString(), true, false, 3, 1000L);
    }

    /**
     * ご意見を送る(OpinionBox は送り先の URL を件名の欄に、URL エンコード済みのパラメーターを本文の欄に入れる)。
     * @param session 端末の DID (認証のパラメーターとして付く)
     */
    public static MGResponse sendOpinion(String url, String body, String session) {
        // session is not used here; the did added by needsAuth supplies the device id.
        return request(url, body, true, false, 3, 1000L);
    }

    /**
     * コインの履歴を取得する。
     * @param perPage 1ページの件数 (null: 指定なし)
     * @param page ページ (null: 指定なし)
     */
    public static MGResponse requestCoinHistories(String appId, String appVersion, String deviceId, String userId,
                                                  String perPage, String page) {
        // Sent as GET, so these go into the query. needsAuth also appends a second did taken from
        // preferences, after the one built from deviceId.
        StringBuilder params = new StringBuilder("aid=").append(appId)
                .append("&aver=").append(appVersion)
                .append("&did=").append(deviceId);
        if (userId != null) {
            params.append("&user_id=").append(userId);
        }
        if (perPage != null) {
            params.append("&per_page=").append(perPage);
        }
        if (page != null) {
            params.append("&page=").append(page);
        }
        return request(COIN_HISTORIES_URL, params.toString(), true, true, 3, 1000L);
    }
}

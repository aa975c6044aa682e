/*
 * Fetches content lists from a server on low-priority background threads by building a GET URL
 * from a base URL plus query parameters and sending it through MGConnectionManager with MG
 * authentication. Each fetch method turns a null response into an "L08" error response, then
 * passes it to handleResponse with a launcher that repeats the same call. handleResponse parses
 * the result code and reports it with the body to acquiringListener. The exception is result -5:
 * it re-authenticates with the saved credentials and, on success, reruns the launcher. retryCount
 * is shared by every fetch method and thread, so any non -5 result resets it.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

public class LightContentsListConnect {

    /** アカウント認証機能 */
    public final MGAccountManager accountManager;
    /** コンテンツ一覧の取得結果を通知するリスナー */
    public MGTaskManager.ContentsAcquiringListener acquiringListener;
    /** アカウント認証エラー発生時のリトライ回数。無限リトライしないためのカウンタ */
    public volatile int retryCount = 0;

    /**
     * accountManager is only used when a response parses to -5, to re-authenticate before
     * repeating the fetch.
     */
    public LightContentsListConnect(MGAccountManager accountManager) {
        this.accountManager = accountManager;
    }

    /**
     * 間引かれた配信済みコンテンツ一覧をサーバから取得する。
     * サーバからのレスポンスを待たずに返る。
     * 結果は{@link MGTaskManager.ContentsAcquiringListener}で通知される。
     */
    public void fetchIndividualDelivery(final String userId, final String token, final String url, final String tags,
                               final String individualDeliveryId, final String path, final int sortBy, final int orderBy) {
        // Each call starts its own thread, so the method returns at once and the result arrives
        // later through handleResponse.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = ConnectV2Contents.buildContentsUrl(url, userId, path);
                MGConnectionManager.MGResponse response;
                // The request is only sent when tags or individualDeliveryId is given; otherwise a
                // bare MGResponse stands in for the server reply and still goes through
                // handleResponse.
                if(tags != null || individualDeliveryId != null){
                    if(tags != null) {
                        // The appended pairs start with & so they extend the query built by
                        // buildContentsUrl, and values go in as given with no encoding here; for
                        // example tags "a" and id "7" add
                        // "&tags=a&individual_sequential_delivery_id=7".
                        builder.append("&tags=");
                        builder.append(tags);
                    }
                    if (individualDeliveryId != null) {
                        builder.append("&individual_sequential_delivery_id=");
                        builder.append(individualDeliveryId);
                    }
                    final boolean needsMgAuth = true;
                    response = MGConnectionManager.request(builder.toString(), null, needsMgAuth,
                            true/*isGetRequest*/, -1, -1);
                }else{
                    Log.e("PUBLIS", "ConnectV2Contents : connectGetV2LightContentsList() " +
                            "tags and individual sequential delivery id is null");
                    response = new MGConnectionManager.MGResponse();
                }

                // createErrorResponse gives a response carrying only a result code, so
                // handleResponse can parse it the same way as a server reply.
                if(response == null){
                    //オフライン
                    response = createErrorResponse("L08");
                }

                final MGConnectionManager.MGResponse eventResponse = response;

                // The launcher captures the same arguments, so a retry after re-authentication
                // starts a fresh thread with an identical request.
                handleResponse(eventResponse, new AcquiringLauncher() {
                    @Override
                    public void launch() {
                        fetchIndividualDelivery(userId, token, url, tags, individualDeliveryId, path, sortBy, orderBy);
                    }
                });
            }
        });

        //優先度を落として実行する
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }


    /**
     * 間引かれた配信済みコンテンツ一覧をサーバから取得する。
     * サーバからのレスポンスを待たずに返る。
     * 結果は{@link MGTaskManager.ContentsAcquiringListener}で通知される。
     */
    public void fetchSerialContents(final String userId, final String token, final String url,
                final String path, final int page, final int perPage, final String serialName) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean needsMgAuth = true;
                // Unlike fetchIndividualDelivery, this always sends a request; page 2, perPage 20
                // and serialName "x" add "&serial_name=x&page=2&per_page=20&type=sub", with type
                // fixed to sub.
                MGConnectionManager.MGResponse response = MGConnectionManager.request(
                        ConnectV2Contents.buildContentsUrl(url, userId, path)
                                .append("&serial_name=")
                                .append(serialName)
                                .append("&page=")
                                .append(page)
                                .append("&per_page=")
                                .append(perPage)
                                .append("&type=sub").toString()
                        , null, needsMgAuth
                        , true/*isGetRequest*/, -1, -1);

                if (response == null) {
                    //オフライン
                    response = createErrorResponse("L08");
                }

                final MGConnectionManager.MGResponse eventResponse = response;

                handleResponse(eventResponse, new AcquiringLauncher() {
                    @Override
                    public void launch() {
                        fetchSerialContents(userId, token, url, path, page, perPage, serialName);
                    }
                });
            }
        });

        //優先度を落として実行する
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }


    /**
     * 配信済みコンテンツ一覧をページ単位でサーバから取得する。
     * サーバからのレスポンスを待たずに返る。
     * 結果は{@link MGTaskManager.ContentsAcquiringListener}で通知される。
     * アカウント認証エラーの場合、{@link MGAccountManager#requestAuth}で再認証を行ってから
     * もう一度コンテンツ一覧の取得を試みる。
     */
    public void fetchPagedContents(final String userId, final String token, final String url,
          final String path, final int page, final int perPage) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean needsMgAuth = true;
                // Only page and per_page are added, so no filter is required here; page 1 with
                // perPage 30 adds "&page=1&per_page=30".
                MGConnectionManager.MGResponse response = MGConnectionManager.request(
                        ConnectV2Contents.buildContentsUrl(url, userId, path)
                                .append("&page=")
                                .append(page)
                                .append("&per_page=")
                                .append(perPage)
                                .toString()
                        , null, needsMgAuth
                        , true/*isGetRequest*/, -1, -1);

                if(response == null){
                    //オフライン
                    response = createErrorResponse("L08");
                }

                final MGConnectionManager.MGResponse eventResponse = response;

                handleResponse(eventResponse, new AcquiringLauncher() {
                    @Override
                    public void launch() {
                        fetchPagedContents(userId, token, url, path, page, perPage);
                    }
                });
            }
        });

        //優先度を落として実行する
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }


    /**
     * 間引かれた配信済みコンテンツ一覧をサーバから取得する。
     * サーバからのレスポンスを待たずに返る。
     * コンテンツ一覧の取得結果を{@code MGTaskManager#ContentsAcquiringListener}で取得する。
     */
    public void fetchContentsList(final String userId, final String token, final String url,
            final String targetTags, final String targetAuthors, final String serialNameFilter,
            final String path, final int sortBy, final int orderBy, final String excludedTags,
            final Integer withinDaysFromStartDate, final Integer withinDaysBeforeStopDate) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                MGConnectionManager.MGResponse response;

                // A null url is logged and treated as a non-serial URL, which also fails the
                // "/issues" check below.
                boolean isSerialContentsRequestUrl = false;
                if (url == null) {
                    Log.e("PUBLIS", "ConnectV2Contents : isSerialContentsRequestUrl() url is null");
                } else {
                    // Serial content URLs are recognised only by their prefix SERIAL_CONTENTS_URL.
                    isSerialContentsRequestUrl = url.startsWith(MGConnectionManager.SERIAL_CONTENTS_URL);
                }
                //連載コンテンツ以外ではタグ、著者名、連載名のいずれかが指定されていること
                final String authors;
                // For a serial content URL any authors filter is dropped, even when targetAuthors
                // is set.
                if(isSerialContentsRequestUrl){
                    authors = null;
                }else{
                    authors = targetAuthors;
                }

                // A non-serial URL without "/issues" is only requested if tags, authors or
                // serialNameFilter is given; excludedTags and the day windows alone never trigger
                // a request.
                if(isSerialContentsRequestUrl || targetTags != null || authors != null || serialNameFilter != null
                        || (url != null && url.contains("/issues"))){
                    StringBuilder builder = ConnectV2Contents.buildContentsUrl(url, userId, path);

                    if(targetTags != null) {
                        builder.append("&tags=");
                        builder.append(targetTags);
                    }

                    if (authors != null) {
                        builder.append("&authors=");
                        builder.append(authors);
                    }

                    if (serialNameFilter != null) {
                        builder.append("&serial_name=");
                        builder.append(serialNameFilter);
                    }

                    if(excludedTags != null) {
                        builder.append("&excluded_tags=");
                        builder.append(excludedTags);
                    }

                    // A null Integer means the parameter is left out, while 0 is sent as "0".
                    if(withinDaysFromStartDate != null){
                        builder.append("&within_days_from_start_date=");
                        builder.append(withinDaysFromStartDate);
                    }

                    if(withinDaysBeforeStopDate != null){
                        builder.append("&within_days_before_stop_date=");
                        builder.append(withinDaysBeforeStopDate);
                    }

                    // 署名やトークンを付加し、リクエストを行う。
                    // MG認証が必要なためtrueを指定
                    final boolean needsMgAuth = true;
                    response = MGConnectionManager.request(builder.toString(), null, needsMgAuth,
                                true/*isGetRequest*/, -1, -1);
                }else{
                    Log.e("PUBLIS", "ConnectV2Contents : connectGetV2LightContentsList() " +
                            "tags, authors and series name is null");
                    response = new MGConnectionManager.MGResponse();
                }

                if(response == null){
                    //オフライン
                    response = createErrorResponse("L08");
                }

                final MGConnectionManager.MGResponse eventResponse = response;

                handleResponse(eventResponse, new AcquiringLauncher() {
                    @Override
                    public void launch() {
                        // The retry passes the original targetAuthors, so the serial URL check
                        // drops it again in the new thread.
                        fetchContentsList(userId, token, url, targetTags, targetAuthors, serialNameFilter,
                                path, sortBy, orderBy, excludedTags, withinDaysFromStartDate,
                                withinDaysBeforeStopDate);
                    }
                });
            }
        });

        //優先度を落として実行する
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Only resultCode is set; every other field keeps the value the MGResponse constructor gives
     * it.
     */
    private static MGConnectionManager.MGResponse createErrorResponse(String errorCode) {
        MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
        response.resultCode = errorCode;
        return response;
    }

    /**
     * Runs on the fetch thread, so callbacks made directly from here reach the listener on that
     * background thread.
     */
    private void handleResponse(MGConnectionManager.MGResponse eventResponse, AcquiringLauncher launcher) {
        final MGConnectionManager.MGResponse response = eventResponse;
        // Every path through the fetch methods reaches here with a non-null response, so
        // resultCode can be read without a null check.
        final int result = MGConnectionManager.parseResultCode(response.resultCode);

        //アカウント認証エラー(-5)によるアプリ再認証時のリカバー用処理
        if (result != -5) {
            // Resetting on any other result gives the next -5 the full retry budget again.
            retryCount = 0;
            if(acquiringListener != null){
                acquiringListener.onContentsAcquired(result, response.body);
            }
        } else {
            // Counting from 0, four -5 results in a row each start a re-authentication (retryCount
            // 1 to 4); the fifth finds 4 > 3 and gives up.
            if (retryCount > 3) {
                //再認証の開始を何度も続けないためのリトライ回数を超えたとき
                if (acquiringListener != null) {
                    // On giving up the listener gets -5 with a null body instead of the response
                    // body.
                    acquiringListener.onContentsAcquired(result, null);
                }
            } else {
                //accountManagerで再認証が完了したらもう一度コンテンツ一覧を取得する
                retryCount++;
                // retryCount is raised before re-authenticating, so the repeated fetch started by
                // the launcher sees the new count when its own response arrives.
                accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(), new MGAccountManager.AccountManagerAuthListener() {
                    @Override
                    public void onResult(boolean b, int i, String s) {
                        if (b) {
                            // launch starts a new thread through the same fetch method, and its
                            // result comes back through handleResponse, continuing the retry
                            // count.
                            launcher.launch();
                        } else {
                            if (acquiringListener != null) {
                                // When re-authentication fails, the listener gets the account
                                // manager's code rather than -5, again with a null body.
                                acquiringListener.onContentsAcquired(i, null);
                            }
                        }
                    }

                    @Override
                    public boolean onError(int i, String s) {
                        // Errors reported here are not passed to acquiringListener by this class,
                        // and the method returns false for every input.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Callback that repeats a fetch with its original arguments; each fetch method supplies an
     * anonymous one to handleResponse.
     */
    public interface AcquiringLauncher {
        void launch();
    }

}

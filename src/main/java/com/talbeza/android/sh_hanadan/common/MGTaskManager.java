/*
 * Runs the app's network and file work off the main thread and reports each outcome to a listener.
 * AsyncTask subclasses handle authentication, content download and jar copying. They deliver
 * parsed result codes, or fixed codes for failure and cancellation, on the main thread. Background
 * Runnables such as the look-inside order check post their result to the main looper. Releasing
 * listeners forward that result and then call stopHandlerThread, which retires the HandlerThread
 * that getHandler lazily created for that TaskType. A CoverImageLoader thread works through a
 * newest-first queue guarded by lock, and clears itself from the manager when the queue runs dry.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.talbeza.android.sh_hanadan.inapp_billing.BillingPurchaseResult;
import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.sh_hanadan.util.GeneralWebApiParamCreater;
import com.talbeza.android.util.MDUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MGTaskManager {

    /**
     * Keys for the per-type handler threads. Each constant's name() becomes the name of its
     * HandlerThread in getHandler.
     */
    public enum TaskType {
        AUTH, ADD_USER,
        GET_CONTENTS_LIST,
        CHECK_ORDER,
        LOOK_INSIDE_ORDER,
        DOWNLOAD, LOAD_COMBINDED_JAR_CONTENTS, LOAD_JAR_CONTENTS,
        CREATE_NONCE,
        VERIFY_RECEIPT,
    }

    // タスク種別ごとのHandlerとHandlerスレッド
    public final Map<TaskType, Handler> handlers = new HashMap<>(TaskType.values().length);
    /**
     * Holds the HandlerThread behind each entry in handlers. Both maps gain and lose the same key
     * together, and always while holding the manager's own monitor.
     */
    public final Map<TaskType, HandlerThread> threads = new HashMap<>(TaskType.values().length);

    private static final String TAG = "PUBLIS";
    public final Context context;
    public final String userId;
    /**
     * Device ID from before a device change. When it is non-null, authentication appends it along
     * with a signed token; when it is null, those parameters are left out.
     */
    public final String previousDeviceId;
    public AuthConnectionTask authTask;
    public DownloadConnectionTask downloadTask;
    public LoadJarContentsTask loadJarTask;
    public CoverImageLoader coverImageLoader = null;
    public MGFileManager fileManager = null;
    public MGDatabaseManager databaseManager = null;
    public PpvManager ppvManager = null;
    /**
     * Monitor shared by the cover loader queue and clearCoverImageLoader, so queue changes and
     * discarding the loader never interleave.
     */
    public final Object lock = new Object();
    public MGDownloadManager downloadManager;

    public interface GetContentsListConnectionListener {
        public void onContentsListReceived(
            final int resultCode,
            final String lastListId
        );
    }
    public interface GetContentsAssessmentsConnectionListener {
    }

    public interface GetContentsListJsonListener {
        void onContentsListJson(int resultCode, String jsonString, String listId);
    }

    public interface GetCoverImageListener {
        public void onCoverImageLoaded(String contentId, String resultCode);
    }

    public interface AccountAuthConnectionInterface {
    }

    public interface AuthConnectionListener {

        /**
         * 認証結果を通知する
         * @param resultCode 結果を示すコード
         */
        public void onAuthResult(String resultCode);
    }

    public interface DownloadConnectionListener {

        /**
         * ダウンロード接続の完了を通知する
         * @param resultCode 結果を示すコード
         * @param responseBody レスポンスボディ
         * @param message レスポンスのメッセージ
         */
        public void onDownloaded(int resultCode, byte[] responseBody, String message);
    }

    public interface LoadCombinedJarContentsListener {
    }

    public interface LoadJarContentsListener {
        void onJarLoaded(int resultCode);
    }

    public interface LoadSdJarContentsListener {
    }

    public interface GetSequelContentsListListener {
    }

    public interface ConnectionNotifyListener {

        /**
         * Child item passed to onConnectionNotify. The two-argument constructor leaves text null.
         */
        class SubContent {
            public final String id;
            public final String name;
            public final String text;

            public SubContent(String id, String name) {
                this.id = id;
                this.name = name;
                this.text = null;
            }

            public SubContent(String id, String name, String text) {
                this.id = id;
                this.name = name;
                this.text = text;
            }
        }

        public boolean onConnectionNotify(
            final int type,
            final int resultCode,
            final String text,
            final MGLightContentsListItem content,
            final List<SubContent> subContents
        );
    }

    public interface ContentsAcquiringListener {

        public void onContentsAcquired(int resultCode, byte[] responseBody);
    }

    public interface CheckOrderConnectionListener {
        /**
         * 注文チェッククエリの完了を通知する
         *
         * @param resultCode
         *            結果コード
         * @param responseBody
         *            レスポンスボディ
         * @param receivedDate
         *            受信日時
         * @param contentId
         *            コンテンツID
         * @param dlReqInfo
         *            ダウンロードリクエスト情報
         */
        public void onOrderChecked(final int resultCode,
                                   final byte[] responseBody, final Date receivedDate, String contentId,
                                   MGDownloadManager.DlReqInfo dlReqInfo);
    }

    public interface GetUserDependedDataConnectionListener {

        public void onUserDataReceived(int resultCode, byte[] responseBody, String oldDeviceId);
    }

    public interface CreateDeveloperPayloadListener {
    }

    public interface VerifyReceiptListener {
    }

    /**
     * Lets a running task be handed to helpers as an object they can ask whether the task has been
     * cancelled.
     */
    public interface Cancellable {
        boolean isTaskCancelled();
    }

    /**
     * Performs the look-inside order request on whichever thread executes it. It always reports
     * back through the listener on the main thread, using -4 whenever no response was obtained.
     */
    public static class LookInsideOrderConnectionRunnable implements Runnable {

        public final CheckOrderConnectionListener listener;
        public final Context context;
        public final String contentId;
        public final String productId;
        public final String nonce;
        public final String receipt;
        public final int mode;
        public final String token;
        public final MGDownloadManager.DlReqInfo dlReqInfo;
        public boolean delayed = false;
        public final Handler handler;

        public LookInsideOrderConnectionRunnable(final Context context, String contentId, boolean delayed,
                                                 CheckOrderConnectionListener listener_,
                                                 MGDownloadManager.DlReqInfo dlReqInfo_,
                                                 String productId, String nonce,
                                                 String receipt, int mode, String token) {
            this.context = context;
            this.listener = listener_;
            this.delayed = delayed;
            this.contentId = contentId;
            this.dlReqInfo = dlReqInfo_;
            // Bound to the main looper, so the callback runs on the UI thread no matter which
            // thread built or runs this Runnable.
            this.handler = new Handler(Looper.getMainLooper());
            this.productId = productId;
            this.nonce = nonce;
            this.receipt = receipt;
            this.mode = mode;
            this.token = token;
        }

        @Override
        public void run() {
            MGConnectionManager.MGResponse ret = null;
            try {
                // If contentId, productId or nonce is missing, the request is skipped; ret stays
                // null and the listener receives -4.
                if (this.contentId != null && this.productId != null && this.nonce != null) {
                    try {
                        if (delayed) {
                            // 遅延指定時は1秒待ってから接続する
                            Thread.sleep(1000);
                        }
                        ret = MGConnectionManager.lookInsideOrder(
                                MGConnectionManager.LOOK_INSIDE_URL,
                                context, contentId, productId, nonce,
                                receipt, mode, token);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e(TAG,
                                "MGTaskManager:LookInsideOrderConnectionTask::receive exception, ret=" + ret + " cid=" + this.contentId);
                    }
                }
            } finally {
                // 例外発生時も結果を通知するため finally内で実施
                final MGConnectionManager.MGResponse finalRet = ret;
                // The response is copied into a final local for the posted Runnable. The received
                // date is passed as null on both branches, and dlReqInfo is handed through
                // unchanged.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalRet != null) {
                            // Converts the response's string code into the int given to the
                            // listener.
                            int resultCode = MGConnectionManager.parseResultCode(finalRet.resultCode);
                            if (LookInsideOrderConnectionRunnable.this.listener != null) {
                                LookInsideOrderConnectionRunnable.this.listener.onOrderChecked(
                                        resultCode,
                                        finalRet.body, null, LookInsideOrderConnectionRunnable.this.contentId, dlReqInfo);
                            }
                        } else {
                            if (LookInsideOrderConnectionRunnable.this.listener != null) {
                                LookInsideOrderConnectionRunnable.this.listener.onOrderChecked(
                                        -4,
                                        null, null, LookInsideOrderConnectionRunnable.this.contentId, dlReqInfo);
                            }
                        }
                    }
                });
            }
        }
    }

    public class AccountAuthRequest extends AsyncTask<String, Void, MGConnectionManager.MGResponse> {

        @Override
        public MGConnectionManager.MGResponse doInBackground(String... args) {
            new RuntimeException("\"AccountAuthConnectionInterface\" has been not set.");
            try {
                throw null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(MGConnectionManager.MGResponse result) {
            MGConnectionManager.parseResultCode(result.resultCode);
            throw null;
        }
    }

    /**
     * ユーザーアカウント認証用非同期タスククラス
     */
    public class AuthConnectionTask extends AsyncTask<String, Void, MGConnectionManager.MGResponse> {

        /**
         * May be null, in which case both results and cancellation go unreported.
         */
        public final AuthConnectionListener listener;
        public String requestType;

        public AuthConnectionTask(AuthConnectionListener listener) {
            this.listener = listener;
        }

        @Override
        public MGConnectionManager.MGResponse doInBackground(String... args) {

            MGConnectionManager.MGResponse response;
            if (args.length != 5) {
                response = null;
            } else {
                requestType = args[0];

                final String authUserId = args[1];
                final String authUserPass = args[2];
                final String chgAccount = args[3];
                final String chgUserPass = args[4];

                // An empty userId is answered locally with code 100, without contacting the
                // server.
                if (userId.length() == 0) {
                    response = new MGConnectionManager.MGResponse();
                    response.resultCode = "100";
                } else {
                    // リクエストパラメータのフラグ
                    int flags = 463;
                    // The mask starts at 463. A password switches it to 479, which adds the 0x10
                    // bit, and an ID then ORs in 0x20. With both present, 479 | 32 = 511; with
                    // only an ID, 463 | 32 = 495.
                    if (authUserPass != null) {
                        flags = 479;
                    }
                    if (authUserId != null) {
                        flags |= 0x20;
                    }

                    // GeneralWebApiParamCreater builds the base query from the flag mask and the
                    // given values; the device-change parameters below are appended after it.
                    StringBuilder paramBuilder = new StringBuilder(GeneralWebApiParamCreater.create(flags,
                        chgAccount, chgUserPass,
                        userId, authUserPass, authUserId)
                    );
                    // 機種交換対応 前の機種のIDを入れる
                    if (previousDeviceId != null) {
                        paramBuilder.append("&OLDDID=");
                        paramBuilder.append(previousDeviceId);

                        paramBuilder.append("&auth_token=");
                        // The token is the hex form of sha1Sign over the bytes of userId followed
                        // by previousDeviceId, encoded in the platform default charset. A null
                        // signature is logged.
                        byte[] authToken = NativeMethods.sha1Sign((userId + previousDeviceId).getBytes());
                        if (authToken == null) {
                            Log.e(TAG, "AuthConnect : connectAuth auth token is null");
                        }
                        paramBuilder.append(MDUtils.toHex(authToken));
                    }

                    // 送信
                    String _rurl;
                    // Only the exact, case-sensitive value "ADD" selects the add-user endpoint;
                    // every other request type uses the base URL.
                    if (requestType.equals("ADD")) {
                        _rurl = MGConnectionManager.ADD_USER_URL;
                    } else {
                        _rurl = MGConnectionManager.BASE_URL;
                        final String[] appIds = SLIM_CONFIG.APP_IDS;
                    }
                    long timeout = 2000L;
                    int maxRetry = 3;
                    // maxRetry 3 and timeout 2000 are passed straight to
                    // MGConnectionManager.request. This runs on the AsyncTask background thread,
                    // so the call may block.
                    response = MGConnectionManager.request(_rurl, paramBuilder.toString(), true, true, maxRetry, timeout);
                }
            }
            return response;
        }

        @Override
        public void onPostExecute(MGConnectionManager.MGResponse result) {
            // Runs on the main thread. A null response is reported as a null result code rather
            // than skipped.
            if (listener != null) {
                String resultCode = result != null ? result.resultCode : null;
                listener.onAuthResult(resultCode);
            }
        }

        @Override
        public void onCancelled() {
            if (listener != null) {
                // Cancellation is reported with the fixed code L04 instead of a server result.
                listener.onAuthResult("L04");
            }
        }
    }

    /**
     * Downloads one content item in the background and reports the parsed result code to the
     * listener. -4 means no response was obtained and -7 means the task was cancelled.
     */
    public class DownloadConnectionTask extends AsyncTask<String, Void, MGConnectionManager.MGResponse>
        implements Cancellable {

        public final DownloadConnectionListener listener;
        public final MGConnectionManager.DownloadProgressNotifycationListener progressListener;

        public DownloadConnectionTask(DownloadConnectionListener listener,
                                      MGConnectionManager.DownloadProgressNotifycationListener progressListener) {
            this.listener = listener;
            this.progressListener = progressListener;
        }

        @Override
        public MGConnectionManager.MGResponse doInBackground(String... args) {

            // Arguments must be exactly orderDate, url, contentId and orderConfirmKind, in that
            // order. Any other count returns null, which onPostExecute reports as -4.
            if (args.length != 4) {
                return null;
            }
            final String orderDate = args[0];
            final String url = args[1];
            final String contentId = args[2];
            final String orderConfirmKind = args[3];
            MGConnectionManager.MGResponse result = null;
            // Passes the progress listener and the task itself, as the Cancellable, so the
            // download can report progress and query cancellation while it runs.
            result = MGConnectionManager.downloadContents(
                orderDate,
                url,
                contentId,
                orderConfirmKind,
                true,
                this.progressListener,
                this,
                fileManager
            );

            return result;
        }

        @Override
        public void onPostExecute(MGConnectionManager.MGResponse result) {
            if (result != null) {
                int resultCode = MGConnectionManager.parseResultCode(result.resultCode);
                if (listener != null) {
                    listener.onDownloaded(resultCode, result.body, result.message);
                }
            } else {
                if (listener != null) {
                    listener.onDownloaded(-4, null, null);
                }
            }
        }

        @Override
        public void onCancelled() {
            if (this.listener != null) {
                this.listener.onDownloaded(-7, null, null);
            }
        }

        @Override
        public boolean isTaskCancelled() {
            return isCancelled();
        }
    }

    /**
     * Calls fileManager.copyJarContents with params[0] and params[1] and forwards its integer
     * result. -1001 signals an IOException and -1002 signals cancellation.
     */
    public class LoadJarContentsTask extends AsyncTask<String, Void, Integer>
        implements Cancellable {
        public final LoadJarContentsListener listener;
        public final MGFileManager.FileCopyNotifycationListener progressListener;

        public LoadJarContentsTask(LoadJarContentsListener listener,
                                   MGFileManager.FileCopyNotifycationListener progressListener) {
            this.listener = listener;
            this.progressListener = progressListener;
        }

        @Override
        public Integer doInBackground(String...params) {

            final int error = -1001; // 本メソッドのエラーコード(コピー失敗)

            try {
                // Needs at least two params. The task passes itself as the Cancellable so the copy
                // can check whether it has been cancelled.
                return fileManager.copyJarContents(params[0], params[1], true, true, true,
                    progressListener, this);
            } catch (IOException e) {
                // コピー失敗
            }

            return error;
        }

        /**
         * The listener is called without a null check here and in onCancelled, so it must be
         * non-null.
         */
        @Override
        public void onPostExecute(Integer result) {
            // メインスレッドでの実行

            // Jarファイル読み込み完了の通知
            listener.onJarLoaded(result);
        }

        @Override
        public void onCancelled() {
            listener.onJarLoaded(-1002); // キャンセル
        }

        @Override
        public boolean isTaskCancelled() {
            return isCancelled();
        }
    }

    public class LoadCombinedJarContentsTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        public Boolean doInBackground(Integer... params) {
            throw null;
        }

        @Override
        public void onPostExecute(Boolean result) {
            result.booleanValue();
            throw null;
        }
    }

    /**
     * Worker thread that downloads cover and custom images one request at a time from requests,
     * always serving the newest request first.
     */
    public class CoverImageLoader extends Thread {

        /**
         * Pending requests, with the newest at index 0. The list is read and changed only while
         * holding the manager's lock.
         */
        public final ArrayList<RequestParam> requests = new ArrayList<RequestParam>();

        public void enqueueRequest(String url, String contentId,
                                   CoverUtils.CoverType type, long timeStamp, GetCoverImageListener listener) {
            // A repeated request for the same content ID and cover type replaces the old one.
            // Because every enqueue removes any match, at most one can exist, so stopping at the
            // first match is enough.
            synchronized (lock) {
                // 同一コンテンツID・同一種別の要求は削除してから先頭に登録する
                for (int i = 0; i < requests.size(); i++) {
                    RequestParam rp = requests.get(i);
                    if (contentId.equals(rp.contentId) && rp.coverType == type) {
                        requests.remove(rp);
                        break;
                    }
                }

                RequestParam param = new RequestParam(url, contentId, type, timeStamp, listener);
                // Inserting at index 0 makes the latest request the next one served. For example,
                // if A is queued and then B, the next loop iteration takes B.
                requests.add(0, param);
            }
        }

        @Override
        public void run() {
            while (true) {
                RequestParam param = null;

                // Only peeks at the head under the lock. The entry stays queued during the
                // download, so a matching new request can replace it, and it is removed
                // afterwards.
                synchronized (lock) {
                    if (requests.size() >= 1) {
                        param = requests.get(0);
                    }
                }
                MGConnectionManager.MGResponse result = null;
                // COVER goes through downloadCover. CUSTOM_IMAGE2 is written to
                // tmp/custom_image2/<contentId>, and any other type to
                // tmp/custom_image1/<contentId>. For example, content c1 of type CUSTOM_IMAGE2
                // lands at tmp/custom_image2/c1 when the separator is '/'.
                if (param.coverType == CoverUtils.CoverType.COVER) {
                    result = MGConnectionManager.downloadCover(param.url, param.contentId, true, fileManager);
                } else if (param.coverType == CoverUtils.CoverType.CUSTOM_IMAGE2) {
                    result = MGConnectionManager.downloadToFile(param.url,
                        "tmp/custom_image2" + File.separatorChar + param.contentId,
                        false, true, null, null, fileManager);
                } else {
                    // 既定値
                    result = MGConnectionManager.downloadToFile(param.url,
                        "tmp/custom_image1" + File.separatorChar + param.contentId,
                        false, true, null, null, fileManager);
                }
                // Timestamps are stored only when a listener was supplied and the parsed result
                // code is 0. Failed downloads still notify the listener with the raw code, or with
                // null when no response came back.
                if (param.listener != null) {
                    if (result != null) {
                        if (MGConnectionManager.parseResultCode(result.resultCode) == 0) {
                            if (param.coverType == CoverUtils.CoverType.COVER) {
                                CoverUtils.saveTimeStampA(param.contentId, param.timeStamp, databaseManager);
                            } else if (param.coverType == CoverUtils.CoverType.CUSTOM_IMAGE2) {
                                CoverUtils.saveTimeStampC(param.contentId, param.timeStamp, databaseManager);
                            } else {      // 既定値
                                final String contentId = param.contentId;
                                final long timeStamp = param.timeStamp;
                                // For the default image type, a zero timestamp leaves both the
                                // cache and the database untouched.
                                if (timeStamp != 0L) {
                                    // Holding CoverUtils.lock keeps the cache entry and the
                                    // database row updated together with respect to other code
                                    // that takes that lock.
                                    synchronized (CoverUtils.lock) {
                                        if (CoverUtils.timeStampsCache != null) {
                                            MGDatabaseManager.TimeStamps stamps = CoverUtils.timeStampsCache.get(contentId);
                                            long coverTimeStamp;
                                            long customImage2TimeStamp;
                                            // The cached coverTimestamp and accessTime are carried
                                            // into the new entry, with the new timestamp as the
                                            // middle argument. With no cached entry, both carried
                                            // values start at 0.
                                            if (stamps != null) {
                                                coverTimeStamp = stamps.coverTimestamp;
                                                customImage2TimeStamp = stamps.accessTime;
                                            } else {
                                                customImage2TimeStamp = 0L;
                                                coverTimeStamp = 0L;
                                            }
                                            CoverUtils.timeStampsCache.put(contentId,
                                                new MGDatabaseManager.TimeStamps(coverTimeStamp, timeStamp, customImage2TimeStamp));
                                        }
                                        databaseManager.saveCustomImageTimestamp(contentId, timeStamp);
                                    }
                                }
                            }
                        }
                        param.listener.onCoverImageLoaded(param.contentId, result.resultCode);
                    } else {
                        param.listener.onCoverImageLoaded(param.contentId, null);
                    }
                }
                // Removes by identity, because RequestParam does not override equals. If a newer
                // request with the same key replaced this one in the meantime, nothing is removed
                // here.
                synchronized (lock) {
                    if (requests.size() >= 1) {
                        requests.remove(param);
                    }
                }
                // 要求が無くなったらローダーを破棄して終了する
                synchronized (lock) {
                    // The emptiness check and the clearing of coverImageLoader happen under the
                    // same lock that enqueueRequest takes, so a request added before this check
                    // keeps the loop running. clearCoverImageLoader re-enters that lock.
                    if (requests.size() == 0) {
                        clearCoverImageLoader(MGTaskManager.this);
                        return;
                    }
                }
            }
        }

        /**
         * Fixed description of one download: source URL, content ID, cover type, the timestamp to
         * record on success, and an optional listener.
         */
        public class RequestParam {

            public final String url;
            public final GetCoverImageListener listener;
            public final String contentId;
            public final CoverUtils.CoverType coverType;
            public final long timeStamp;

            public RequestParam(String url, String contentId, CoverUtils.CoverType coverType, long timeStamp, GetCoverImageListener listener) {
                this.url = url;
                this.contentId = contentId;
                this.listener = listener;
                this.coverType = coverType;
                this.timeStamp = timeStamp;
            }
        }
    }

    public class CreateDeveloperPayloadTask extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {

        public MGConnectionManager.MGResponse fetchDeveloperPayload() {
            try {
                final String[] appIds = SLIM_CONFIG.APP_IDS;
                throw null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public MGConnectionManager.MGResponse doInBackground(Void... params) {
            return fetchDeveloperPayload();
        }

        @Override
        public void onPostExecute(final MGConnectionManager.MGResponse result) {
        }
    }

    public class VerifyReceiptTask extends AsyncTask<Void, Void, VerifyReceiptResult> {
        public class ProductData {}

        public VerifyReceiptResult verifyReceipt() {
            try {
                throw null;
            } catch (Exception e) {
                e.printStackTrace();
                return new VerifyReceiptResult(-1, "restore_data_error", null);
            }
        }

        @Override
        public VerifyReceiptResult doInBackground(Void... params) {
            return verifyReceipt();
        }

        @Override
        public void onPostExecute(final VerifyReceiptResult result) {
        }
    }

    public class VerifyReceiptResult {
        public final int code;
        public final String message;
        public final ArrayList<BillingPurchaseResult.PurchasedData> purchases;

        public VerifyReceiptResult(int code,
                                   String message,
                                   ArrayList<BillingPurchaseResult.PurchasedData> purchases) {
            this.code = code;
            this.message = message;
            this.purchases = null;
        }
    }

    /**
     * コンストラクタ
     *
     * @param context
     * @param userId
     * @param previousDeviceId 前端末のID
     */
    public MGTaskManager(Context context, String userId, String previousDeviceId) {
        this.context = context;
        this.userId = userId;
        this.previousDeviceId = previousDeviceId;
    }

    /**
     * 引数のtypeに対応するHandlerを返す。未作成の場合は新しいHandlerスレッドを起動して作成する
     *
     * @param type
     * @return
     */
    public final synchronized Handler getHandler(TaskType type) {
        // Creates the thread on first use for a type. Later calls return the cached Handler until
        // stopHandlerThread removes it.
        Handler h = handlers.get(type);
        if (h == null) {
            // The Linux priority is set to background through the constructor, and the Java
            // priority is set to MIN_PRIORITY before the thread starts.
            HandlerThread ht = new HandlerThread(type.name(), Process.THREAD_PRIORITY_BACKGROUND);
            ht.setPriority(HandlerThread.MIN_PRIORITY);
            ht.start();
            // getLooper waits until the started thread has prepared its Looper, which is why
            // start() must come first.
            h = new Handler(ht.getLooper());
            handlers.put(type, h);
            threads.put(type, ht);
        }
        return h;
    }

    public class CheckOrderConnectionRunnable implements Runnable {

        @Override
        public void run() {
            throw null;
        }
    }

    /**
     * typeに対応するHandlerをマップから削除し、且つHandlerスレッドを停止する。<br/>
     *
     * @param manager
     * @param type
     */
    public static void stopHandlerThread(MGTaskManager manager, TaskType type) {
        // Locks the same monitor as the synchronized getHandler, so a thread for a type cannot be
        // created and torn down at the same time.
        synchronized (manager) {
            // メッセージが残っている間はスレッドを停止しない
            if (manager.getHandler(type).hasMessages(0)) {
                return;
            }

            HandlerThread ht = manager.threads.get(type);
            // quit() stops the looper and drops anything still queued. Both map entries are then
            // removed, so the next getHandler call for this type starts a fresh thread.
            ht.quit();
            manager.handlers.remove(type);
            manager.threads.remove(type);
        }
    }

    /**
     * Clears the manager's reference to the cover loader under lock, so the field is null once the
     * loader has left its loop.
     */
    public static void clearCoverImageLoader(MGTaskManager manager) {
        synchronized (manager.lock) {
            manager.coverImageLoader = null;
        }
    }

    /**
     * Forwards an order-check result to the delegate, which must be non-null, and then asks for
     * the LOOK_INSIDE_ORDER handler thread to stop.
     */
    public static class LookInsideOrderThreadReleasingListener implements MGTaskManager.CheckOrderConnectionListener {
        public final MGTaskManager manager;
        /** 呼び出し元 */
        public final MGTaskManager.CheckOrderConnectionListener delegate;

        public LookInsideOrderThreadReleasingListener(MGTaskManager manager, MGTaskManager.CheckOrderConnectionListener delegate) {
            this.manager = manager;
            this.delegate = delegate;
        }

        @Override
        public void onOrderChecked(int resultCode, byte[] responseBody, Date date, String contentId, MGDownloadManager.DlReqInfo dlReqInfo) {
            this.delegate.onOrderChecked(resultCode, responseBody, date, contentId, dlReqInfo);
            // When the result comes from LookInsideOrderConnectionRunnable, this runs on the main
            // thread. The lock in stopHandlerThread serializes it with getHandler.
            MGTaskManager.stopHandlerThread(this.manager, MGTaskManager.TaskType.LOOK_INSIDE_ORDER);
        }
    }
}

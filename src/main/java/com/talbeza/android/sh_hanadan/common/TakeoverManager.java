/*
 * Handles takeover codes: it fetches a new code from the server, posts a code the user entered
 * back to the server, and keeps a list of TakeoverInfoData entries through static helpers that
 * synchronize on the manager. The inner AsyncTasks do network work at the lowest thread priority
 * and read the device id from the activity's application. They parse JSON replies with Gson and
 * map server status codes and exceptions onto the result enums. Results travel back through
 * listener fields held on the manager: callers set getTakeoverCodeListener or
 * getTakeoverListListener before starting a task, and onPostExecute clears the field after one
 * callback.
 */
package com.talbeza.android.sh_hanadan.common;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.takeover.TakeoverDriveAuthActivity;
import com.talbeza.android.sh_hanadan.takeover.connect.gson.TakeoverCodeDataForGson;
import com.talbeza.android.sh_hanadan.takeover.connect.gson.TakeoverPostResultForGson;
import com.talbeza.android.sh_hanadan.takeover.model.TakeoverCodeData;
import com.talbeza.android.sh_hanadan.takeover.model.TakeoverInfoData;
import com.talbeza.android.sh_hanadan.takeover.model.TakeoverPostStoreServerResult;
import com.talbeza.android.sh_hanadan.util.PermissionUtils;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Observable;

public class TakeoverManager extends Observable {
    /**
     * While this is null, setUpDriveCredential returns false at once. Otherwise it is compared
     * exactly against the names of the device's com.google accounts.
     */
    public String accountName;
    /**
     * Replaced by every setUpDriveCredential call that gets past the null accountName check.
     */
    public GoogleAccountCredential credential;
    /**
     * Used as the context for the permission check, as the source of the application that supplies
     * the device id, and for starting the Drive auth screen.
     */
    public MainActivity activity;
    /** ActivitySettingUtils が登録する表示中のアクティビティ(新しいものが先頭) */
    public final List<Activity> activities = new ArrayList<>();
    /**
     * The receiver waiting on a code request. Tasks that answer it set it to null after one
     * callback, and a task that finds it already null only logs and drops its result.
     */
    public GetTakeoverCodeListener getTakeoverCodeListener;
    public GetTakeoverListListener getTakeoverListListener;
    /**
     * GetTakeoverCodeFromServerTask sets this to null first thing in onPostExecute, before any
     * listener check, so it is cleared even when no listener is waiting.
     */
    public GetTakeoverCodeFromServerTask getTakeoverCodeTask;

    public static final int DEFAULT_CODE = 0;

    public interface GetTakeoverListListener {
        public void onGetTakeoverList(LoadTakeoverInfoResult result, List<TakeoverInfoData> dataList);
    }

    public interface GetTakeoverCodeListener {
        public void onGetTakeoverCode(GetTakeoverCodeResult result, TakeoverInfoData data);
    }

    public enum GetTakeoverCodeResult {
        SUCCESS,
        ALREADY_RECEIVED,
        NOW_RUNNING,
        NETWORK_OFFLINE,
        NETWORK_ERROR,
        NOT_HAS_SELF_PERMISSION,
        FAIL_TO_GET_ACCOUNT,
        FAIL_TO_SAVE_DRIVE,
        FAIL_TO_LOAD_DRIVE,
        REFUSED_SAVE_DRIVE,
        GENERIC_ERROR,
    }

    public interface PostTakeoverCodeListener {
        public void onPostTakeoverCode(PostTakeoverCodeResult result,TakeoverPostStoreServerResult postResultData);
    }

    public enum PostTakeoverCodeResult {
        SUCCESS,
        NETWORK_OFFLINE,
        NETWORK_ERROR,
        NOT_EXIST_TAKEOVER_CODE,
        ACCESS_BLOCKED_TEMPORARILY,
        TAKEOVER_SORCE_SIGN_IN,
        OVER_TAKEOVER_MONTHLY_LIMIT,
        FAIL_TO_SAVE_DRIVE,
        GENERIC_ERROR,
    }

    public enum LoadTakeoverInfoResult {
        SUCCESS,
        FAIL_TO_LOAD_DRIVE,
        NOW_RUNNING,
        NOT_HAS_SELF_PERMISSION,
        FAIL_TO_GET_ACCOUNT,
        NETWORK_OFFLINE,
        GENERIC_ERROR,
    }

    /**
     * Callers treat a null return as a failed load: GetTakeoverListFromGoogleTask reports it as
     * FAIL_TO_LOAD_DRIVE, and appendTakeoverInfo then starts from an empty list.
     */
    public static List<TakeoverInfoData> loadTakeoverInfoList(TakeoverManager manager){
        synchronized (manager) {
        }
        return null;
    }

    /**
     * Builds a new list holding the entries of dataList, if any, followed by takeoverInfo. The
     * caller's dataList is never modified.
     */
    public static List<TakeoverInfoData> appendTakeoverInfo(TakeoverManager manager, List<TakeoverInfoData> dataList, TakeoverInfoData takeoverInfo){
        // Example: a dataList of two entries gives a three-entry result with takeoverInfo last,
        // and a null dataList gives a list holding only takeoverInfo.
        List<TakeoverInfoData> result = new ArrayList<>();
        if (dataList != null) {
            result.addAll(dataList);
        }
        result.add(takeoverInfo);
        return result;
    }

    public static TakeoverInfoData createTakeoverInfo(TakeoverManager manager, String takeOverCode){
        // The entry carries the given code and a new Date() taken when this runs; the first two
        // constructor arguments are left null.
        return new TakeoverInfoData(null,null,takeOverCode,new Date());
    }

    /**
     * Callers read false as a failed save, and GetTakeoverCodeFromServerTask maps it to
     * FAIL_TO_SAVE_DRIVE.
     */
    public static boolean saveTakeoverInfoList(TakeoverManager manager, List<TakeoverInfoData> data) {
        synchronized (manager) {
        }
        return false;
    }

    /* 取得待ちのリスナーにエラーを通知 */
    public void notifyTakeoverCodeError(boolean needReloadList, String errorMessageForTakeover) {
        synchronized(this){
        }
        // Sends GENERIC_ERROR with no data and clears the listener, so a task finishing later
        // finds no listener and only logs.
        if (getTakeoverCodeListener != null) {
            getTakeoverCodeListener.onGetTakeoverCode(GetTakeoverCodeResult.GENERIC_ERROR, null);
            getTakeoverCodeListener = null;
        }
    }

    public final boolean hasAccountPermission() {
        // 端末にアカウントタイプ取得の許可があるか調べる
        return PermissionUtils.hasPermission(activity, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Answers the listener on the calling thread rather than through a task:
     * NOT_HAS_SELF_PERMISSION when GET_ACCOUNTS is not granted, otherwise FAIL_TO_GET_ACCOUNT once
     * the credential setup returns.
     */
    public void loadTakeoverInfo(GetTakeoverListListener listener) {
        // アカウント取得権限が未取得ならその旨を通知
        if (!hasAccountPermission()) {
            listener.onGetTakeoverList(LoadTakeoverInfoResult.NOT_HAS_SELF_PERMISSION, null);
            return;
        }

        // Androidの端末にDriveが登録されているユーザーのアカウントを取得する
        setUpDriveCredential();
        listener.onGetTakeoverList(LoadTakeoverInfoResult.FAIL_TO_GET_ACCOUNT, null);
    }

    /**
     * Synchronized on the manager, which is the same lock the static list helpers take when they
     * are given this manager.
     */
    public final synchronized boolean setUpDriveCredential() {
        if( accountName == null ) {
            return false;
        }

        // DriveApiの認証情報を保持
        credential = GoogleAccountCredential.usingOAuth2( null,
                Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
        // 端末の利用が許されているDriveのアカウント情報から１つを選択
        GoogleAccountManager accountManager = credential.getGoogleAccountManager();
        // Picks the first com.google account whose name equals accountName exactly; when none
        // matches, selectedAccount stays null.
        Account selectedAccount = null;
        for (Account account : accountManager.getAccountManager().getAccountsByType("com.google")) {
            if (accountName.equals(account.name)) {
                selectedAccount = account;
                break;
            }
        }
        credential.setSelectedAccount(selectedAccount);
        // Keeps the account and its name in step, so both are null when no device account matched.
        credential.setSelectedAccountName(selectedAccount == null ? null : accountName);
        new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential);
        // always ends in a NullPointerException
        throw null;
    }

    /**
     * Sends a code the user entered to the server and classifies the reply. takeoverCode, manager
     * and listener must be set before execute(). The listener gets the result together with
     * postResult, which is null when the reply could not be read.
     */
    public class PostTakeoverToServerTask extends AsyncTask<Void, Void, PostTakeoverCodeResult> {
        public TakeoverPostStoreServerResult postResult;
        public String takeoverCode;
        public TakeoverManager manager;
        public PostTakeoverCodeListener listener;
        @Override
        public PostTakeoverCodeResult doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // ネットワーク接続無ければその旨をUIスレッドに通知して処理を中断
            if (MGConnectionManager.isOffline()) {
                return PostTakeoverCodeResult.NETWORK_OFFLINE;
            }

            // Builds the POST body as did, aid, aver and takeover_code pairs, in that order,
            // joined with & separators.
            StringBuilder builder = new StringBuilder("did=");
            builder.append(((PBApplication) manager.activity.getApplication()).getDid());
            builder.append("&aid=");
            PathUtils2.appendFour(builder, "YOUR_APP_ID", "&aver=", "1.2.23", "&takeover_code=");
            builder.append(takeoverCode);
            MGConnectionManager.MGResponse response = MGConnectionManager.requestPost(MGConnectionManager.takeoverPostUrl,
                    builder.toString(), true, true, 3, 1000L);
            // A null response is replaced by an empty MGResponse, so the result-code check below
            // reads default fields instead of dereferencing null.
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }
            // Any result code other than 0 after parseResultCode ends the task as NETWORK_ERROR
            // before the body is read.
            if (MGConnectionManager.parseResultCode(response.resultCode) != 0) {
                return PostTakeoverCodeResult.NETWORK_ERROR;
            }

            // result stays null when the body is missing, when UTF-8 decoding throws, or when Gson
            // rejects the JSON or returns null; each of these becomes NETWORK_ERROR below.
            TakeoverPostStoreServerResult result = null;
            byte[] data = response.body;
            if (data == null) {
                Log.e("PUBLIS", "TakeoverConnectTools::parseTakeoverPostJson() dataSrc is null.");
            } else {
                try {
                    String json = new String(data, "UTF-8");
                    TakeoverPostResultForGson parsed;
                    try {
                        parsed = new Gson().fromJson(json, TakeoverPostResultForGson.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        parsed = null;
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        parsed = null;
                    }
                    if (parsed != null) {
                        TakeoverPostResultForGson.ErrorInfo error = parsed.error;
                        // A reply with no error object is read as status 0 with no messages.
                        if (error == null) {
                            result = new TakeoverPostStoreServerResult(0, null, null);
                        } else {
                            result = new TakeoverPostStoreServerResult(MGConnectionManager.parseResultCode(error.code),
                                    error.message, error.message_for_client);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Stored before the status checks, so onPostExecute passes the parsed reply to the
            // listener even for outcomes such as ACCESS_BLOCKED_TEMPORARILY.
            postResult = result;

            if (result == null) {
                return PostTakeoverCodeResult.NETWORK_ERROR;
            }
            // Statuses 0 and -39 go on to the Drive steps. -40, -41 and -42 each map to their own
            // result, and any other value, for example -1, maps to NETWORK_ERROR.
            switch (result.statusCode) {
                case 0:
                case -39:
                    break;
                case -40:
                    return PostTakeoverCodeResult.ACCESS_BLOCKED_TEMPORARILY;
                case -41:
                    // 連携元ログインをしてください
                    return PostTakeoverCodeResult.TAKEOVER_SORCE_SIGN_IN;
                case -42:
                    // 連携制限に達しました
                    return PostTakeoverCodeResult.OVER_TAKEOVER_MONTHLY_LIMIT;
                default:
                   return PostTakeoverCodeResult.NETWORK_ERROR;
            }
            // Without the GET_ACCOUNTS permission, a code the server accepted is reported as
            // FAIL_TO_SAVE_DRIVE.
            if (!manager.hasAccountPermission()) {
                return PostTakeoverCodeResult.FAIL_TO_SAVE_DRIVE;
            }
            // Androidの端末にDriveが登録されているユーザーのアカウントを取得する
            manager.setUpDriveCredential();
            // -39 becomes NOT_EXIST_TAKEOVER_CODE only after the permission check and the
            // credential setup have both returned.
            if (postResult.statusCode == -39) {
                return PostTakeoverCodeResult.NOT_EXIST_TAKEOVER_CODE;
            }
            return PostTakeoverCodeResult.FAIL_TO_SAVE_DRIVE;
        }

        public void onPostExecute(PostTakeoverCodeResult result) {
            // listener is called unconditionally, so it must be non-null. This task keeps no
            // listener field on the manager, so there is nothing to clear.
            listener.onPostTakeoverCode(result, postResult);
        }
    }

    /**
     * Asks the server for a new takeover code and records it through the list helpers. manager
     * must be set before execute(). The outcome goes to manager.getTakeoverCodeListener or, when
     * Drive needs the user's consent, to the auth screen.
     */
    public class GetTakeoverCodeFromServerTask extends AsyncTask<Void, Void, GetTakeoverCodeResult> {
        /**
         * Set only when saving raises UserRecoverableAuthIOException. When it is set,
         * onPostExecute opens the auth screen instead of calling the listener.
         */
        public Intent authIntent;

        public TakeoverInfoData takeoverInfo;

        public TakeoverManager manager;

        @Override
        public GetTakeoverCodeResult doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // ネットワーク接続無ければその旨をUIスレッドに通知して処理を中断
            if (MGConnectionManager.isOffline()) {
                return GetTakeoverCodeResult.NETWORK_OFFLINE;
            }

            // Builds the GET URL as takeoverCodeUrl followed by the did, aid and aver query pairs.
            StringBuilder builder = new StringBuilder(MGConnectionManager.takeoverCodeUrl);
            PathUtils2.appendThree(builder, "?did=", ((PBApplication) manager.activity.getApplication()).getDid(), "&aid=");
            MGConnectionManager.MGResponse response = MGConnectionManager.request(
                    PathUtils2.appendThreeToString(builder, "YOUR_APP_ID", "&aver=", "1.2.23"), null, true, true, -1, -1);
            // Replaced by an empty response when null, so the result-code check never dereferences
            // null.
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }
            if (MGConnectionManager.parseResultCode(response.resultCode) != 0) {
                return GetTakeoverCodeResult.NETWORK_ERROR;
            }

            TakeoverCodeData codeData = null;
            byte[] data = response.body;
            if (data == null) {
                Log.e("PUBLIS", "TakeoverConnectTools::parseTakeoverCodeDataJson() dataSrc is null.");
            } else {
                try {
                    String json = new String(data, "UTF-8");
                    TakeoverCodeDataForGson parsed;
                    try {
                        parsed = new Gson().fromJson(json, TakeoverCodeDataForGson.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        parsed = null;
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                        parsed = null;
                    }
                    if (parsed != null) {
                        codeData = new TakeoverCodeData(parsed.takeover_code);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            String takeoverCode = null;
            // A reply without a takeover_code value counts as a server error, even when the
            // exchange itself succeeded.
            if (codeData == null || codeData.code == null) {
                // サーバ通信エラー
                return GetTakeoverCodeResult.NETWORK_ERROR;
            }
            takeoverCode = codeData.code;

            try {
                // lets the checked catches below compile
                if (false) {
                    throw (UserRecoverableAuthIOException) null;
                }
                takeoverInfo = createTakeoverInfo(manager,takeoverCode);
                List<TakeoverInfoData> oldlist = loadTakeoverInfoList(manager);
                List<TakeoverInfoData> newlist = appendTakeoverInfo(manager,oldlist,takeoverInfo);
                // Only the save outcome decides between SUCCESS and FAIL_TO_SAVE_DRIVE; a failed
                // load just produces a list holding the new entry alone.
                boolean saved = saveTakeoverInfoList(manager,newlist);

                if (saved) {
                    return GetTakeoverCodeResult.SUCCESS;
                } else {
                    return GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE;
                }
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                // The cause of this exception carries the consent-screen intent, which is kept so
                // onPostExecute can launch it.
                authIntent = e.getCause().getIntent();
                return GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE;
            } catch (GoogleAuthIOException e) {
                e.printStackTrace();
                return GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE;
            } catch (IOException e) {
                e.printStackTrace();
                return GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE;
            }
        }

        @Override
        public void onPostExecute(GetTakeoverCodeResult result) {
            TakeoverManager manager = this.manager;
            manager.getTakeoverCodeTask = null;
            if (manager.getTakeoverCodeListener == null) {
                Log.e("PUBLIS", "TakeoverManager::GetTakeoverCodeFromServerTask#onPostExecute mGetTakeoverCodeListener is null");
                return;
            }
            // FAIL_TO_SAVE_DRIVE with an authIntent starts TakeoverDriveAuthActivity, carrying
            // that intent and the entry's message under KEY_TAKEOVER_CODE. It returns without
            // notifying or clearing the listener, so the listener keeps waiting.
            if (result == GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE) {
                // Drive認証画面を開く
                if (authIntent != null) {
                    Activity activity = manager.activity;
                    Intent intent = new Intent(activity, TakeoverDriveAuthActivity.class);
                    intent.putExtra("KEY_DRIVE_AUTH_INTENT", authIntent);
                    intent.putExtra("KEY_TAKEOVER_CODE", takeoverInfo.message);
                    activity.startActivity(intent);
                    return;
                }
            }
            // The listener receives takeoverInfo only on SUCCESS; every other result, including
            // FAIL_TO_SAVE_DRIVE without an auth intent, passes null.
            manager.getTakeoverCodeListener.onGetTakeoverCode(result, result == GetTakeoverCodeResult.SUCCESS ? takeoverInfo : null);
            manager.getTakeoverCodeListener = null;
        }
    }
}

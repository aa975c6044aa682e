/*
 * Serializes account authentication requests and keeps the saved account and password, reporting
 * outcomes to each request's listener and to Observable observers. requestAuth appends to
 * authQueue and calls processNextRequest only when the queue was empty. processNextRequest
 * resolves the credentials and, on the main looper, runs an "AUTH" AuthConnectionTask. Its
 * callback classifies the result code, saves the credentials on success, notifies the listener and
 * observers, then removes the queue head and starts the next entry. For code 2 an "ADD" task runs
 * first, and its own callback advances the queue. authQueue is guarded by queueLock and the stored
 * credentials by accountLock.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.preference.AccountAuthConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;

public class MGAccountManager extends Observable {
    public static final int defaultCode = 0;
    public final Context context;
    public final String defaultPassword;
    /**
     * Both start as null and must be assigned before any request or saved-credential read, since
     * they are dereferenced without checks.
     */
    public MGDatabaseManager databaseManager = null;
    public MGTaskManager taskManager = null;
    /**
     * Entries stay queued while they run: the head is the active request and is removed only when
     * its result has been handled.
     */
    public final LinkedList<AuthRequestQueue> authQueue = new LinkedList<AuthRequestQueue>();

    /**
     * Reentrant, so getSavedPassword can call getSavedAccount while already holding it.
     */
    public final Object accountLock = new Object();
    public final Object queueLock = new Object();
    /**
     * Every auth task is created and started from the main thread through this handler, whatever
     * thread called requestAuth.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MGAccountManager(Context context, String defaultPassword) {
        this.context = context;
        this.defaultPassword = defaultPassword;
    }


    /**
     * One queued request; inProgress is set on the head when it starts, so a second
     * processNextRequest call cannot launch it twice.
     */
    public class AuthRequestQueue {
        public final String account;
        public final String password;
        public final AccountManagerAuthListener listener;
        public boolean inProgress = false;
        /**
         * constructor
         */
        public AuthRequestQueue(String account, String password, AccountManagerAuthListener listener) {
            this.account = account;
            this.password = password;
            this.listener = listener;
        }
    }

    /**
     * 認証リクエスト結果通知用コールバック
     */
    public interface AccountManagerAuthListener {
        /**
         * 認証リクエストの結果を通知する
         *
         * @param success 成功したかどうか
         * @param code    エラーコード
         * @param message エラーメッセージ
         */
        void onResult(boolean success, int code, String message);

        /**
         * @param code    エラーコード
         * @param message エラーメッセージ
         */
        boolean onError(int code, String message);
    }

    /**
     * 再認証の完了だけを受け取るコールバック(成否に関わらず呼ばれる)
     */
    public interface RequestAuthCallback {
        void onRequestAuth(int status, String authToken, long timeStampInMillis);
    }

    // 認証リクエスト(完了の通知だけを受け取る形)
    public void requestAuth(final String account, final String password, final RequestAuthCallback callback) {
        // Adapts the simpler callback: the result code becomes status, the raw result content is
        // passed as authToken together with the current time, and onError always returns false.
        requestAuth(account, password, new AccountManagerAuthListener() {
            @Override
            public void onResult(boolean success, int code, String message) {
                callback.onRequestAuth(code, message, System.currentTimeMillis());
            }

            @Override
            public boolean onError(int code, String message) {
                return false;
            }
        });
    }

    // 認証リクエスト
    public void requestAuth(final String account, final String password,
                            final AccountManagerAuthListener listener) {

        // Holding queueLock here also covers processNextRequest, which takes no lock of its own
        // and is called only with queueLock held.
        synchronized (queueLock) {
            authQueue.add(new AuthRequestQueue(account, password, listener));
            // A size of 1 means the queue was empty before this add; otherwise the running
            // request's completion will start this one.
            if (authQueue.size() == 1) {
                // 処理中のリクエストが無ければ実行する
                processNextRequest();
            }
        }
    }

    /**
     * 保存されているアカウントを取得
     * @return 保存されているアカウント
     */
    public String getSavedAccount() {
        synchronized(accountLock) {
            return databaseManager.getPreferenceString(context.getString(R.string.MGV_APPDATA_KEY_ACCOUNT));
        }
    }

    /**
     * With no saved account, the default password is returned even if a password is stored.
     */
    public String getSavedPassword() {
        synchronized(accountLock) {
            String account = getSavedAccount();
            if (account == null) {
                return this.defaultPassword;
            } else {
                return databaseManager.getPreferenceString(context.getString(R.string.MGV_APPDATA_KEY_PASS));
            }
        }
    }

    /**
     * キューの先頭から認証リクエストを実行する
     */
    public final void processNextRequest() {
        // peek rather than poll keeps the running request at the head, so later requestAuth calls
        // see a size above 1 and do not start concurrently.
        AuthRequestQueue queue = authQueue.peek();
        if (queue == null) {
            return;
        } else if (queue.inProgress) {
            // 1度に実行できるのは１つのみとする
            // 最初のリクエストの処理中は何もせずリターン
            return;
        }
        // 処理中にする
        queue.inProgress = true;

        final String useAccount;
        // The saved credentials are used only when both values are null; if only one is null, the
        // queued values are used as given. For example, (null, defaultPassword) authenticates with
        // no account and the default password.
        if (queue.account == null && queue.password == null) {
            // アカウント・パスワード両方nullの場合は保存されたアカウントを使用
            useAccount = getSavedAccount();
        } else {
            useAccount = queue.account;
        }
        final String usePassword;
        if (queue.account == null && queue.password == null) {
            // アカウント・パスワード両方nullの場合は保存されたパスワードを使用
            usePassword = getSavedPassword();
        } else {
            usePassword = queue.password;
        }

        final AccountManagerAuthListener listener = queue.listener;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MGTaskManager.AuthConnectionListener authListener1 = new MGTaskManager.AuthConnectionListener() {
                    @Override
                    public void onAuthResult(String resultContent) {
                        boolean isSuccess = false;
                        boolean isNotify = false;

                        // Each branch below decides two things: whether observers get a
                        // ResultNotify (isNotify) and whether the request counts as a success for
                        // the pending listeners taken later.
                        int code = AccountAuthConnection.toErrorCode(resultContent, MGConnectionManager.connectionSetting);
                        // 通知する状態 (1: ログイン, 2: ログアウト, -1: 通知しない)
                        int oldState = -1;
                        AccountManagerAuthListener listener_copy = listener;
                        if (0 == code
                                || -110 == code) {
                            // 認証成功: 状態の変化を判定し、アカウント情報を保存する
                            String savedAccount = getSavedAccount();
                            String savedPassword = getSavedPassword();
                            // Compares the saved state before overwriting it. Saved (null,
                            // default) followed by a request ("u1", "p") gives 1; saved ("u1",
                            // "p") followed by (null, default) gives 2; any other pair leaves -1.
                            if (savedAccount == null && savedPassword.equals(defaultPassword) && useAccount != null &&
                                    !usePassword.equals(defaultPassword)) {
                                oldState = 1;
                            } else if (savedAccount != null && !savedPassword.equals(defaultPassword) && useAccount == null &&
                                    usePassword.equals(defaultPassword)) {
                                oldState = 2;
                            }

                            synchronized (accountLock) {
                                MGAccountManager.this.databaseManager.savePreferenceString(MGAccountManager.this.context.getString(R.string.MGV_APPDATA_KEY_PASS), usePassword);
                                MGAccountManager.this.databaseManager.savePreferenceString(MGAccountManager.this.context.getString(R.string.MGV_APPDATA_KEY_ACCOUNT), useAccount);
                            }

                            // The request's own listener is called before observers are notified
                            // and before the queue advances.
                            listener_copy.onResult(true, code, resultContent);
                            isSuccess = true;
                            isNotify = true;
                        } else if (2 == code) {
                            // デフォルトパスワードでアカウントを追加し、
                            // 成功すればデフォルトパスワードで再度認証する
                            final AccountManagerAuthListener innerListener = listener;

                            final String account = useAccount;
                            final AccountManagerAuthListener authListener = new AccountManagerAuthListener() {
                                @Override
                                public void onResult(boolean success, int code, String message) {
                                    if (success && account != null) {
                                        // After a successful add, a fresh request with no account
                                        // and the default password is queued; it is appended
                                        // behind any requests already waiting, and with a null
                                        // account the success is passed straight through instead.
                                        requestAuth(null, defaultPassword, innerListener);
                                    } else {
                                        innerListener.onResult(success, code, message);
                                    }
                                }

                                @Override
                                public boolean onError(int code, String message) {
                                    return innerListener.onError(code, message);
                                }
                            };

                            MGTaskManager.AuthConnectionListener authListener2 = new MGTaskManager.AuthConnectionListener() {
                                @Override
                                public void onAuthResult(String resultContent) {
                                    int errorCode = MGConnectionManager.getResultCode(resultContent);
                                    if (errorCode == 0) {
                                        authListener.onResult(true, errorCode, resultContent);
                                    } else {
                                        authListener.onResult(false, errorCode, resultContent);
                                    }
                                    // setChanged must come first because notifyObservers does
                                    // nothing unless the object is marked changed.
                                    MGAccountManager.beginNotifyAuth(MGAccountManager.this);
                                    notifyObservers(new ResultNotify(errorCode, resultContent, authListener));
                                    MGAccountManager.endNotifyAuth(MGAccountManager.this);

                                    // The add request's callback is what removes the original
                                    // head, since the outer callback returns early for code 2.
                                    synchronized (MGAccountManager.this.queueLock) {
                                        MGAccountManager.this.authQueue.poll();
                                        MGAccountManager.this.processNextRequest();
                                    }
                                }
                            };

                            // Runs with a null account and the default password.
                            MGAccountManager.this.taskManager.new AuthConnectionTask(authListener2).execute("ADD", null, MGAccountManager.this.defaultPassword,
                                    "SHXM07A", "1.2.23");
                        } else if (1 == code) {
                            listener_copy.onResult(false, code, resultContent);
                        } else if (-4 == code) {
                            listener_copy.onResult(false, code, resultContent);
                            isNotify = true;
                        } else if (-9 == code) {
                            listener_copy.onResult(false, code, resultContent);
                            isNotify = true;
                        } else if (-119 == code) {
                            listener_copy.onResult(false, code, resultContent);
                            isNotify = true;
                        } else if (-106 == code) {
                            listener_copy.onResult(false, code, resultContent);
                            isNotify = true;
                        } else if (-108 == code) {
                            listener_copy.onResult(false, code, resultContent);
                            isNotify = true;
                        } else if (-103 == code) {
                            listener_copy.onResult(false, code, resultContent);
                            isNotify = true;
                        } else if (-101 == code) {
                            listener_copy.onResult(false, code, resultContent);
                            isNotify = true;
                        } else if (-104 == code) {
                            listener_copy.onResult(false, code, resultContent);
                            isNotify = true;
                        } else if (-120 == code) {
                            // Codes 1 and -120 report failure to the listener but, unlike the
                            // other failure codes, send no ResultNotify to observers.
                            listener_copy.onResult(false, code, resultContent);
                        } else {
                            listener_copy.onResult(false, code, resultContent);
                            isNotify = true;
                        }

                        if (isNotify) {
                            MGAccountManager.beginNotifyResult(MGAccountManager.this);
                            notifyObservers(new ResultNotify(code, resultContent, listener_copy));
                            MGAccountManager.endNotifyResult(MGAccountManager.this);

                        }

                        // 状態が変わっていたら通知する
                        if( oldState != -1 ) {
                            MGAccountManager.beginNotifyState(MGAccountManager.this);
                            // Observers receive a bare Integer (1 or 2) here, which distinguishes
                            // this from the ResultNotify sent above.
                            MGAccountManager.this.notifyObservers(oldState);
                            MGAccountManager.endNotifyState(MGAccountManager.this);
                        }
                        // アカウント追加中は、その完了時にキューを進める
                        if (2 == code) {
                            // Polling here as well would remove the head a second time once the
                            // add task's callback also polls.
                            return;
                        }
                        // キューに保留中の同条件のリクエストにも処理結果を通知し、次のリクエストを実行
                        synchronized (queueLock) {
                            authQueue.poll();
                            // On success, pending requests with matching credentials are answered
                            // with this same result and removed without their own network call; on
                            // failure none are taken, so each pending request gets its own
                            // attempt.
                            ArrayList<AccountManagerAuthListener> listeners = takeMatchingListeners(MGAccountManager.this, isSuccess);
                            for (AccountManagerAuthListener listener : listeners) {
                                listener.onResult(isSuccess, code, resultContent);
                            }
                            processNextRequest();
                        }
                    }
                };
                (taskManager.authTask = taskManager.new AuthConnectionTask(authListener1)).execute("AUTH", useAccount, usePassword, "SHXM07A",
                        "1.2.23");
            }
        });
    }

    /**
     * 成功時、保存されているアカウント・パスワードと一致する保留中リクエストをキューから取り出し、そのリスナーを返す
     */
    public static ArrayList<AccountManagerAuthListener> takeMatchingListeners(MGAccountManager manager, boolean success) {
        // Must be called with queueLock held after the head has been polled, because it iterates
        // and removes from authQueue. Example with saved ("u1", "p"): (null, null), (null, "p")
        // and ("u1", "p") are taken, while ("u2", "p") stays queued.
        ArrayList<AccountManagerAuthListener> listeners = new ArrayList<AccountManagerAuthListener>();
        if (success) {
            Iterator<AuthRequestQueue> iterator = manager.authQueue.iterator();
            String savedAccount = manager.getSavedAccount();
            String savedPassword = manager.getSavedPassword();
            while (iterator.hasNext()) {
                AuthRequestQueue queue = iterator.next();
                boolean matched = false;
                if (queue.account == null) {
                    if (queue.password == null || queue.password.equals(savedPassword)) {
                        matched = true;
                    }
                } else if (queue.account.equals(savedAccount) && queue.password.equals(savedPassword)) {
                    matched = true;
                }
                if (matched) {
                    listeners.add(queue.listener);
                    iterator.remove();
                }
            }
        }
        return listeners;
    }

    public static void beginNotifyAuth(MGAccountManager pObj) {
        pObj.setChanged();
    }
    public static void endNotifyAuth(MGAccountManager pObj) {
        pObj.clearChanged();
    }
    public static void beginNotifyResult(MGAccountManager pObj) {
        pObj.setChanged();
    }
    public static void endNotifyResult(MGAccountManager pObj) {
        pObj.clearChanged();
    }
    public static void beginNotifyState(MGAccountManager pObj) {
        pObj.setChanged();
    }
    public static void endNotifyState(MGAccountManager pObj) {
        pObj.clearChanged();
    }

    /**
     * Payload for observers: the result code, the raw result content, and the listener that
     * handled the request.
     */
    public class ResultNotify {
        public String message;
        public int code;
        public AccountManagerAuthListener listener;
        public ResultNotify(int code, String message, AccountManagerAuthListener listener) {
            this.message = message;
            this.code = code;
            this.listener = listener;
        }
    }
}

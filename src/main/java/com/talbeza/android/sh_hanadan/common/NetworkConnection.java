/*
 * Tracks connectivity, runs account authentication with retries, and turns authentication and
 * contents-list results into NETWORK_CONNECTION_OBSERVER notifications for Observable subscribers.
 * startAuthentication registers a connectivity receiver once and asks accountManager to
 * authenticate. Each result goes to handleAuthResult, which refreshes or syncs the purchased
 * contents list and then broadcasts AUTH_RESULT. Results from the list and purchase managers
 * arrive through onContentsListReceived and onReply and end in notifyUpdateResult. A successful
 * update arms periodicUpdate for ten minutes, during which syncContents won't start a rebuild. The
 * disabled, suspended and periodicUpdate flags are read under lock, and accountManager and
 * purchaseContentsManager must be assigned before authentication starts.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.news.RSSItemCache;

import java.util.Observable;
import java.util.Observer;

/**
 * ネットワークの接続管理クラス
 */
public class NetworkConnection extends Observable implements MGTaskManager.GetContentsListConnectionListener,
		MGPurchaseContentsManager.GetConnectionReply {
	public final Context context;
	public final String rssUrl;
	public MGAccountManager accountManager;
	public MGPurchaseContentsManager purchaseContentsManager;
	/**
	 * Guards the one-time receiver registration in startAuthentication. It is not cleared anywhere
	 * in this class, so the receiver stays registered on the application context.
	 */
	public boolean receiverRegistered = false;
	public ConnectivityActionReceiver connectivityReceiver;
	// ネットワーク復旧時に接続通知を行うかどうか
	public boolean notifyOnConnect = false;
	/**
	 * The no-argument constructor binds this handler to the Looper of the thread that builds this
	 * object, so that thread must have a Looper; networkHandler is built the same way.
	 */
	public final Handler handler = new Handler();
	public boolean periodicUpdate = false;

	public final NetworkHandler networkHandler = new NetworkHandler();

	/**
	 * Set before requestAuth and cleared in the result callback before handleAuthResult runs, so
	 * startAuthentication calls that overlap a pending request return early.
	 */
	public volatile boolean authInProgress = false;


	/**
	 * Holds the error code of the latest auth result; it is written before handleAuthResult copies
	 * it into the AUTH_RESULT notification.
	 */
	public int lastAuthCode;
	// 再接続時にリトライ.
	public int retryCount = 0;

	/**
	 * While disabled is true, onReply drops replies, and unblock clears it. syncContents also
	 * refuses to start while either of these flags is set.
	 */
	public boolean disabled = false;
	public boolean suspended = false;
	public final Object lock = new Object();

	/**
	 * True after an update succeeded or returned code 3; false after any failed update or failed
	 * authentication.
	 */
	public volatile boolean updateSucceeded = false;

	public class ConnectivityActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The first broadcast that finds the network back while still marked offline sets
			// notifyOnConnect, so the next successful auth sends NETWORK_CONNECTED. It also
			// schedules an auth retry 2 s later. Further broadcasts are ignored until the flag is
			// cleared.
			if (isNetworkAvailable(context)) {
				if (MGConnectionManager.isOffline() && !notifyOnConnect) {
					notifyOnConnect = true;
					handler.removeCallbacks(retryRunnable);
					handler.postDelayed(retryRunnable, 2000);
					// ネットワーク復旧時にRSSの解析を開始する
					RSSItemCache.startParse(rssUrl, context);
				}
			} else {
				// NETWORK_DISCONNECTED is sent only on the change into offline, so repeated loss
				// broadcasts don't repeat it.
				notifyOnConnect = false;
				if (!MGConnectionManager.isOffline()) {
					MGConnectionManager.setOffline(true);
					broadcastNetworkNotify(NetworkConnection.this, ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_DISCONNECTED);
				}
			}
		}
	}

	public final Runnable retryRunnable = new Runnable() {
		@Override
		public void run(){
			// The connectivity receiver and the failure retry both post this runnable; calling
			// removeCallbacks before each postDelayed keeps at most one retry pending.
			startAuthentication();
		}
	};

	public NetworkConnection(Context context, String rssUrl) {
		this.context = context;
		this.rssUrl = rssUrl;
	}

    public enum NetConStatus {CONNECTION_CHECKED, CONTENTS_UPDATED}

	/**
	 * 現在ネットワーク接続がされているかどうかを返す
     *
	 * @param context 現在のコンテキスト
	 * @return ネットワーク接続中ならtrue
	 */
	public boolean isNetworkAvailable(Context context) {
		boolean available = false;
		// 接続状態をチェック
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as unavailable.
		NetworkInfo net = connectivityManager.getActiveNetworkInfo();
		if (net != null) {
			available = net.isConnected();
		}
		return available;
	}

	@Override
	public void onContentsListReceived(int resultCode, String cmdType) {
		notifyOnConnect = false;

		// Codes 0 and 3 both count as success. Code -5 starts a fresh authentication without
		// reporting a result. Code -9 and every other code format an error message and report a
		// failure.
		if (0 == resultCode || 3 == resultCode) {
			// 最新状態の取得に成功.
			notifyUpdateResult(true, resultCode, cmdType);
		} else if (-5 == resultCode) {
			// 再認証する
			startAuthentication();
		} else if (resultCode == -9) {
			MGDialogManager.formatErrorMessage(context.getString(R.string.MGV_DLG_MSG_RESPONSETIMEOUT), resultCode);
			reportUpdateFailure(resultCode, cmdType);
		} else {
			MGDialogManager.formatErrorMessage(context.getString(R.string.MGV_DLG_MSG_HTTPFAILED), resultCode);
			reportUpdateFailure(resultCode, cmdType);
		}
	}

	@Override
	public void onReply(MGConnectionManager.MGResponse response, boolean skip304Errors) {
		// A null response or body keeps resultCode at -4, which falls through to the error-message
		// branch.
		String responseBody = (null != response && null != response.body) ? new String(response.body) : null;
		int resultCode = -4;
		if (null != responseBody) {
			resultCode = MGConnectionManager.parseResultCode(response.body);
		}
		// Checked after parsing but before any notification, so a disabled connection sends
		// nothing.
		synchronized(lock){
			if(disabled){
				return;
			}
		}
		// For code 0 the update is reported only when skip304Errors is true; otherwise nothing is
		// sent.
		if (0 == resultCode) {
			// 最新状態の取得に成功.
			if (skip304Errors) {
				notifyUpdateResult(true, resultCode, responseBody);
			}
		} else if (3 == resultCode) {
			notifyUpdateResult(true, resultCode, responseBody);
		} else if (-17 == resultCode || -24 == resultCode) {
			notifyUpdateResult(false, resultCode, responseBody);
		} else if (7 != resultCode && 8 != resultCode) {
			// -8, -15, -1 の場合はメッセージを表示しない
			if (-8 != resultCode && -15 != resultCode && -1 != resultCode) {
				// Code -9 picks the timeout text and any other code the HTTP-failure text; the
				// message is formatted before the failure is reported.
				int messageId = (-9 == resultCode) ? R.string.MGV_DLG_MSG_RESPONSETIMEOUT
						: R.string.MGV_DLG_MSG_HTTPFAILED;
				MGDialogManager.formatErrorMessage(context.getString(messageId), resultCode);
				reportUpdateFailure(resultCode, responseBody);
			} else {
				notifyUpdateResult(false, resultCode, responseBody);
			}
		}
	}

	/**
	 * 認証結果を通知し、書籍一覧の更新を行う
	 */
	public final void handleAuthResult(boolean skip304Errors, String cmdType) {
		// startAuthentication passes true here when authentication failed with -4, -17 or -24, so
		// such a failure cancels a pending connect notification.
		if (skip304Errors) {
			notifyOnConnect = false;
		}

		// With an empty online list the list is rebuilt; otherwise syncContents runs directly.
		if (purchaseContentsManager.isOnlineListEmpty()) {
			if (!skip304Errors) {
				// 1回だけ最新状態に更新する
				purchaseContentsManager.addObserver(new Observer() {
					@Override
					public void update(Observable observable, Object notification) {
						ObserverNotificationInfo observerNotificationInfo = ((ObserverNotificationInfo) notification);

						if (observerNotificationInfo.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
							return;
						}
						ObserverNotificationInfo.ContentsListReceivedInfo contentsListReceivedInfo = observerNotificationInfo.contentsListReceivedInfo;

						if (contentsListReceivedInfo.updated || !contentsListReceivedInfo.fromNetwork
								|| contentsListReceivedInfo.hasError || contentsListReceivedInfo.requestType != 7) {
							return;
						}
						purchaseContentsManager.deleteObserver(this);
						handler.post(new Runnable() {
							@Override
							public void run() {
								syncContents(false);
							}
						});
					}
				});
			}
			purchaseContentsManager.clearCache();
			MGPurchaseContentsManager manager = purchaseContentsManager;
			// clearCache runs first, so this second check sees the list after the cache is
			// dropped. A non-empty list is updated in place, missing contents tables start a
			// refresh task, and existing tables are moved by a task after syncInProgress is set.
			if (!manager.isOnlineListEmpty()) {
				manager.updateContentsList(7);
			} else if (!manager.databaseManager2.hasContentsTables()) {
				new MGPurchaseContentsManagerContentsListRefreshTask(manager, 7).execute(new Void[0]);
			} else {
				manager.syncInProgress = true;
				new MGPurchaseContentsManagerContentsTablesMoveTask(manager, 7).execute(new Void[]{null});
			}
		} else {
			syncContents(false);
		}

		// The auth callback has just written lastAuthCode, so the AUTH_RESULT notification carries
		// the code of this authentication.
		int resultCode = lastAuthCode;

		// イベント通知リストへ認証結果を追加
		ObserverNotificationInfo notifyInfo = new ObserverNotificationInfo();
		notifyInfo.type = ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER;
		ObserverNotificationInfo.NetworkConnectionInfo networkConnectionInfo = new ObserverNotificationInfo.NetworkConnectionInfo();
		notifyInfo.networkConnectionInfo = networkConnectionInfo;
		networkConnectionInfo.notifyType = ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT;
		networkConnectionInfo.resultCode = resultCode;

		// setChanged is required before notifyObservers; without it, java.util.Observable delivers
		// nothing.
		setChanged();
		notifyObservers(notifyInfo);
	}

	/**
	 * 書籍一覧の更新結果（成功／失敗の別）とその原因をイベント通知リストに設定する
	 *
	 * @param success 書籍一覧の更新結果
	 * @param resultCode エラーの原因を示すコード
	 */
	public final void notifyUpdateResult(boolean success, int resultCode, String cmdType) {
		// イベント通知リストへ書籍一覧更新結果を追加
		ObserverNotificationInfo notifyInfo = new ObserverNotificationInfo();
		notifyInfo.type = ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER;
		ObserverNotificationInfo.NetworkConnectionInfo networkConnectionInfo = new ObserverNotificationInfo.NetworkConnectionInfo();
		notifyInfo.networkConnectionInfo = networkConnectionInfo;
		networkConnectionInfo.notifyType = ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT;
		networkConnectionInfo.succeeded = success;
		networkConnectionInfo.resultCode = resultCode;
		setChanged();
		notifyObservers(notifyInfo);

		notifyOnConnect = false;

		// Success, or code 3, opens the ten-minute window in which syncContents skips rebuilding.
		if (success || resultCode == 3) {
			setPeriodicUpdate(true);
			updateSucceeded = true;
		} else {
			updateSucceeded = false;
		}
	}

	/**
	 * 更新に失敗した旨を通知として登録する
	 *
	 * @param resultCode 失敗した旨を示すコード
	 */
	public final void reportUpdateFailure(int resultCode, String cmdType) {
		notifyUpdateResult(false, resultCode, cmdType);
	}

	/**
	 * 更新と通知処理を許可する
	 */
	public void unblock() {
		synchronized (lock) {
			disabled = false;
		}
	}

	/**
	 * 同期処理を一時停止する
	 */
	public void pauseSync() {
		synchronized (lock) {
			suspended = true;
		}
	}

	/**
	 * 同期処理を再開する
	 */
	public void resumeSync() {
		synchronized (lock) {
			suspended = false;
		}
	}
	/**
	 * 更新監視用のオン／オフを切り替える。
	 */
	public void setPeriodicUpdate(boolean periodicUpdate) {
		this.periodicUpdate = periodicUpdate;
		// Any pending expiry is dropped first, so at most one timer exists and every call with
		// true restarts the full window.
		if (networkHandler.hasMessages(1)) {
			networkHandler.removeMessages(1);
		}
		if (periodicUpdate) {
			// 10 * 60 * 1000 = 600000 ms, which is ten minutes; when it ends, message 1 makes
			// NetworkHandler clear periodicUpdate.
			final long delay = 10 * 60 * 1000L;
			networkHandler.sendMessageDelayed(
					networkHandler.obtainMessage(1), delay);
		}
	}


	/**
	 * コンテンツの同期を行なう。
	 *
	 * @param useAccountSync 同期処理に渡すフラグ
	 */
	public void syncContents(boolean useAccountSync) {
		MGPurchaseContentsManager manager = purchaseContentsManager;
		// The flags are read from the manager's connection under that connection's own lock, which
		// need not be this instance.
		NetworkConnection connection = manager.networkConnection;
		boolean canSync;
		synchronized (connection.lock) {
			canSync = !(connection.suspended || connection.disabled || connection.periodicUpdate
					|| MGConnectionManager.isOffline());
		}
		// When a sync is allowed, the rebuild runs on a minimum-priority thread. Otherwise
		// RESULT_OK_NOUPDATE is posted to the manager's main handler, so a result is still
		// delivered.
		if (canSync) {
			Thread thread = new Thread(new MGPurchaseContentsManagerContentsListRebuildRunnable(manager, useAccountSync, this));
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		} else {
			manager.mainHandler.post(new MGPurchaseContentsManagerSyncResultDelivery(manager,
					MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null));
		}
	}

	public final void startAuthentication() {
		// Returns early while an auth is pending or the contents list is updating, so a retry that
		// fires meanwhile is dropped, not queued.
		if (authInProgress || purchaseContentsManager.isContentsListUpdating()) {
			// 認証中はリトライしない
			return;
		}

		MGConnectionManager.prepareConnection();

		if (!receiverRegistered) {
			connectivityReceiver = new ConnectivityActionReceiver();
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			Context applicationContext = context.getApplicationContext();
			applicationContext.registerReceiver(this.connectivityReceiver, intentFilter);
			receiverRegistered = true;
		}

		authInProgress = true;
		accountManager.requestAuth(null, null, new MGAccountManager.AccountManagerAuthListener() {
			@Override
			public void onResult(boolean result, int errorCode, String responseBody) {
				// 認証結果を保持する
				lastAuthCode = errorCode;
				if (result) {
					// 認証成功
					MGConnectionManager.setOffline(false);
					if (notifyOnConnect) {
						broadcastNetworkNotify(NetworkConnection.this,
								ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED);
					}
					authInProgress = false;

					handleAuthResult(false, responseBody);

					if (retryCount != 0) {
						retryCount = 0;
					}
				} else {
					updateSucceeded = false;
					boolean unavailableDevice = -17 == errorCode;
					boolean onCellularNet = -4 == errorCode;
					boolean notSharableDevice = -24 == errorCode;
					boolean failed = onCellularNet || unavailableDevice || notSharableDevice;
					// Only code -4 marks the connection offline; any other failure code marks it
					// online.
					MGConnectionManager.setOffline(onCellularNet);
					authInProgress = false;
					// ネットワーク状態通知

					handleAuthResult(failed, responseBody);
					if (isNetworkAvailable(context)) {
						if (!unavailableDevice && !notSharableDevice) {
							// The counter runs from 1 to 5, with a retry 5 s after each failure.
							// The sixth failure in a row wraps it to 0 and stops retrying until
							// startAuthentication is called again. Codes -17 and -24 never retry.
							retryCount = retryCount < 5 ? retryCount + 1 : 0;
							if (retryCount != 0) {
								handler.removeCallbacks(retryRunnable);
								handler.postDelayed(retryRunnable, 5 * 1000);
							}
						}
					}
					// For -17 and -24, the ten-minute window also blocks syncContents.
					if (unavailableDevice || notSharableDevice) {
						// 一定時間同期を抑止する
						setPeriodicUpdate(true);
					}
				}
			}

			@Override
			public boolean onError(int errorcode, String errorText) { return false; }
		});
	}

	public class NetworkHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// メッセージ 1 で更新監視を解除する
			if (msg.what == 1) {
				setPeriodicUpdate(false);
			}
		}
	}

	/**
	 * Sends a notification that has only its notify type set, so resultCode keeps its default of
	 * -1 and succeeded stays false.
	 */
	public static void broadcastNetworkNotify(NetworkConnection connection, ObserverNotificationInfo.NetworkConnectionInfo.NotifyType notifyType) {
		// イベント通知リストへ新規追加
		ObserverNotificationInfo notifyInfo = new ObserverNotificationInfo();
		notifyInfo.type = ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER;
		ObserverNotificationInfo.NetworkConnectionInfo networkConnectionInfo = new ObserverNotificationInfo.NetworkConnectionInfo();
		notifyInfo.networkConnectionInfo = networkConnectionInfo;
		networkConnectionInfo.notifyType = notifyType;
		connection.setChanged();
		connection.notifyObservers(notifyInfo);
	}
}

/*
 * Runs the account authentication screen. It pulls shared managers from the application object and
 * creates a scene controller by reflection. It then does one of three things: shows a refusal
 * alert that finishes the activity, waits for sync, download and purchase work to go idle, or
 * builds a FrameLayout that holds the scene views. The idle wait registers one
 * SyncIdleWaitObserver with three managers and cancels running tasks. It then checks isSyncIdle
 * one second after each relevant notification until it passes, and only then sets up the scene
 * container. The back key goes first to the current scene handler, then removes stacked views and
 * pops handlers. The dialog helpers dismiss any current dialog before showing a new one, and a
 * finish broadcast is sent at most once.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * アカウント認証画面を担当するアクティビティ.
 * <p>シーンコントローラーを使用して自画面を管理、表示する。
 */
public class AccountAuthActivity extends CustomActivity {

	/**
	 * Created only by setUpSceneContainer, so it stays null while the refusal alert or the
	 * idle-wait dialog is showing; getTopView, popScene and the back-key path read it without a
	 * null check.
	 */
	public FrameLayout			sceneContainer;
	public AccountAuthSceneController	sceneController;
	public AccountAuthConnection	connection;

	/**
	 * Holds the most recent alert; dismissAlertDialog closes it but leaves the reference in place.
	 */
	public Dialog			alertDialog	 = null;
	/**
	 * Set back to null on every dismissProgressDialog call, so a non-null value means a dialog was
	 * created after the last dismiss.
	 */
	public ProgressDialog progressDialog = null;
	public MGPurchaseContentsManager purchaseManager3;
	public SyncManager syncManager;
	public MGDownloadManager	downloadManager;
	public MGDownloadServiceManager downloadServiceManager;
	public MGAccountManager accountManager;
	public NetworkConnection	networkConnection4;
	/**
	 * Built when the activity object is created; it runs the idle-check polling and the posted
	 * cancel work.
	 */
	public final Handler				handler3 = new Handler();

	/**
	 * Guard that makes sendFinishBroadcast fire once even though both onPause and onDestroy call
	 * it.
	 */
	public boolean finishBroadcastSent = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every later method assumes these application-level managers are non-null; nothing here
		// checks them.
		PBApplication application = (PBApplication) this.getApplication();
		this.purchaseManager3 = application.getMGPurchaseContentsManager();
		this.syncManager = application.getSyncManager();
		this.downloadManager = application.getMGDownloadManager();
		this.downloadServiceManager = application.getMGDownloadServiceManager();
		this.accountManager = application.getMGAccountManager();
		networkConnection4	= application.getNetworkConnection();
		this.connection = new AccountAuthConnection(
				this, application.getDid(), application.getMGAccountManager());

		//シーンコントローラー作成
		if(this.sceneController == null){
			try {
				// The class name is the package name joined directly to the string resource with
				// no separator, so the resource must supply everything after the package name,
				// including any leading dot.
				this.sceneController = (AccountAuthSceneController)
						Class.forName(this.getPackageName() + this.getResources().getString(R.string.accountauth_scene_controller)).newInstance();
			} catch (ClassNotFoundException e) {
				Log.w("PUBLIS", "AccountAuthActivity :" + e.getClass().getName() + ":" + (e.getMessage()!=null?e.getMessage():""));
				e.printStackTrace();
			} catch (InstantiationException e) {
				Log.w("PUBLIS", "AccountAuthActivity :" + e.getClass().getName() + ":" + (e.getMessage()!=null?e.getMessage():""));
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				Log.w("PUBLIS", "AccountAuthActivity :" + e.getClass().getName() + ":" + (e.getMessage()!=null?e.getMessage():""));
				e.printStackTrace();
			} finally {
				// Any failure, caught reflection error or an uncaught one such as a failed cast,
				// leaves the controller null and ends in this RuntimeException, which replaces the
				// original exception.
				if(this.sceneController == null){
					throw new RuntimeException("AccountAuthActivity :failed to create instance of mController.");
				}
			}
		}

		// When the intent demands the forced scene, the pending-purchase refusal is skipped, but
		// the idle check below still applies.
		boolean needBulkRegistSharedMagazine = this.sceneController.requiresForceScene(this.getIntent());
		boolean needShowScene	= true;
		// Worked cases: not forced with a purchase in progress shows an alert whose confirm and
		// cancel both finish the activity; otherwise a busy sync or download starts the wait;
		// otherwise the scene is shown at once.
		if (!needBulkRegistSharedMagazine && this.purchaseManager3.hasBuyingContents()) {
			this.showAlertDialog(R.string.accountauth_msg_cancel_request_ordering, new FinishActivityAlertListener(this));
			needShowScene = false;
		} else if (!this.isSyncIdle()) {
			// One observer instance is shared by three sources; it is unregistered from all three
			// either when checkSyncComplete finds idle or when the user cancels the wait dialog.
			final Observer observer = new SyncIdleWaitObserver(this);
			this.syncManager.addSyncObserver(observer);
			this.purchaseManager3.addObserver(observer);
			this.downloadServiceManager.addObserver(observer);
			String message = this.getString(R.string.accountauth_msg_stay_aminuts);
			SyncWaitCancelListener listener = new SyncWaitCancelListener(this, observer);
			this.dismissAlertDialog();
			this.dismissProgressDialog();
			this.progressDialog =MGDialogManager.createProgressDialogWithMessage(this, message, true, listener);
			this.progressDialog.show();
			// Posted rather than run inline, so the cancellation and the first check happen after
			// onCreate returns and the progress dialog is up.
			this.handler3.post(new CancelTasksAndCheckIdleRunnable(this, observer));
			needShowScene = false;
		}

		if (!needShowScene) {
			return;
		}

		this.setUpSceneContainer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.dismissAlertDialog();
		this.dismissProgressDialog();
		// sendFinishBroadcast after this does nothing if onPause already sent the broadcast while
		// finishing.
		this.connection = null;
		this.accountManager = null;
		this.sendFinishBroadcast();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// バックキー押下時、シーンハンドラーからキー入力が通知されるようにする
			AccountAuthSceneHandler sceneHandler = this.sceneController.getCurrentHandler();
			if(sceneHandler != null){
				// The handler gets the first chance at the key; only an unconsumed back press pops
				// views here.
				if(sceneHandler.onKey(keyCode, event)){
					// イベントを消費したので戻る
					return true;
				} else {
					// ハードキーが押されたのでシーンを１つ戻す

					boolean poped = false;
					AccountAuthActivity activity = sceneHandler.getActivity();
					int childCount = activity.sceneContainer.getChildCount();
					// inflateCount is how many views the current handler has stacked. With
					// inflateCount 2 and childCount 3, child 2 is removed, child 1 is shown and
					// the handler stays. With 1, the top view is removed and the handler is
					// popped. With 0, no view moves but the handler is still popped.
					int inflateCount = activity.sceneController.getCurrentHandler().inflateCount;
					View removeView = null;
					View showView = null;

					if(inflateCount > 1){
						// 2つ以上シーン作成済みの時は最新のViewを外して、その下のViewを表示する。
						removeView = activity.sceneContainer.getChildAt(childCount-1);
						showView= activity.sceneContainer.getChildAt(childCount-2);
					} else if(inflateCount == 1){
						// 現在の前にあるシーンはハンドラーとしては作成済みなのでとりあえず表示
						poped = true;
						removeView = activity.sceneContainer.getChildAt(childCount-1);
						if(childCount>1){
							showView = activity.sceneContainer.getChildAt(childCount-2);
						}
					} else if (inflateCount == 0){
						// 表示するViewはないが、表示していたシーンはハンドラー一覧から削除する
						poped = true;
					}
					// Both calls return early on null, so branches that leave a view unset are
					// harmless here.
					activity.removeSceneView(removeView);
					activity.showSceneView(showView);

					if(poped){
						// 表示していたシーンをハンドラー一覧から削除
						if (activity.sceneController.handlers.size() > 0) {
							activity.sceneController.handlers.removeLast();
						}
					}
					int nCount = activity.sceneController.getHandlerCount();

					// Decrements the handler that was current at the start, even if it has just
					// been removed from the list.
					sceneHandler.inflateCount--;
					// While any handler remains the press is consumed; once the list is empty the
					// default Activity back handling runs.
					if(this.sceneController.getHandlerCount() > 0){
						return true;
					}
				}
			}
		}
		return super.onKeyDown(keyCode,event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Sending here when finishing means receivers are told before onDestroy; the flag turns
		// the later onDestroy call into a no-op.
		if (this.isFinishing()) {
			this.sendFinishBroadcast();
		}
	}

	/**
	 * 	現在表示されているViewを返す
	 */
	public final View getTopView() {
		// Returns the last child, which showSceneView keeps on top through bringToFront; it is
		// null when the container is empty.
		return this.sceneContainer.getChildAt(this.sceneContainer.getChildCount()-1);
	}

	/**
	 * ソフトキーボードを閉じる。
	 */
	public void hideSoftInput(View view) {
		((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * アクティビティ終了を一度だけブロードキャストで通知する。
	 */
	public final void sendFinishBroadcast() {
		if (this.finishBroadcastSent) {
			return;
		}
		Intent intent = new Intent("AccountAuthActivity.ACTION_ACTIVITY_FINISH");
		// Restricting the intent to this package keeps the broadcast within the app's own
		// receivers.
		intent.setPackage(this.getPackageName());
		this.sendBroadcast(intent);
		this.finishBroadcastSent = true;
	}

	/**
	 * シーンをUIとして出す。
	 */
	public final void setUpSceneContainer() {
		// Repeat calls, such as a late dismissAndShowScene, do nothing once the container exists.
		if (this.sceneContainer == null) {
			this.sceneContainer = new FrameLayout(this);
			this.setContentView(this.sceneContainer);
			// The controller gets only a weak reference, and it gets it before the first scene is
			// opened from the intent.
			this.sceneController.activityRef = new WeakReference<>(this);

			this.sceneController.openSceneFromIntent(this.getIntent());
		}
	}

	/**
	 * シーンハンドラー一覧から表示するハンドラーを削除する。
	 */
	public boolean popScene() {
		//スタックの数確認
		int childCount = this.sceneContainer.getChildCount();
		// Removes up to the current handler's inflateCount views from the top. With childCount 4
		// and inflateCount 2, indexes 3 and 2 are removed; the i < childCount guard stops negative
		// indexes when the count exceeds the children.
		int nInflateCount = this.sceneController.getCurrentHandler().inflateCount;
		boolean bReturn = false;

		// 表示しているViewをすべてScene Layoutとして管理しているViewからはずす。
		for (int i = 0; i < nInflateCount; i++) {
			if (i < childCount) {
				this.removeSceneView(this.sceneContainer.getChildAt(childCount - 1 - i));
			}
		}

		// 次に表示する可能性のあるViewのうち最上位のものを表示
		int childCount2 = this.sceneContainer.getChildCount();
		// Whatever child is now last becomes the visible top scene.
		if (childCount2 >= 1) {
			this.showSceneView(this.sceneContainer.getChildAt(childCount2-1));
		}
		if (this.sceneController.handlers.size() > 0) {
			this.sceneController.handlers.removeLast();
		}

		// Returns true only when no handler is left, telling the caller there is no scene to go
		// back to.
		if (this.sceneController.getHandlerCount() == 0) {
			bReturn = true;
		}

		return bReturn;
	}

	/**
	 * 画面表示に使っているViewを通常時の状態に戻して参照をはずす。
	 *
	 * @param view アンロードするView
	 */
	public final void removeSceneView(View view) {
		if (view == null) {
			return;
		}

		// Any animation is reset and detached so the view leaves the container in its resting
		// state.
		Animation anim = view.getAnimation();
		if (anim != null) {
			anim.reset();
			view.clearAnimation();
		}
		this.sceneContainer.removeView(view);
	}

	/**
	 * 画面表示に使うViewを追加して通常時の状態に設定する。
	 *
	 * @param view ロードするView
	 */
	public final void showSceneView(View view) {
		if(view == null){
			return;
		}
		Animation anim = view.getAnimation();
		if (anim != null) {
			anim.reset();
			view.clearAnimation();
		}
		// bringToFront moves the view to the end of the container's child list, which is why
		// getTopView and popScene treat the last child as the visible scene.
		view.bringToFront();
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * メールアドレスの判定
	 *
	 * @param emailAddress 判定対象のアドレス
	 * @return true : 判定OK, false : 判定NG
	 */
	public boolean isValidEmail(String emailAddress) {
		// Each false return also shows an alert. Null and empty input share one message, and
		// anything else must fully match Patterns.EMAIL_ADDRESS.
		if (emailAddress == null) {
			this.showAlertDialog(R.string.accountauth_error_no_mailaddress, null);
			return false;
		}
		if (emailAddress.length() == 0) {
			this.showAlertDialog(R.string.accountauth_error_no_mailaddress, null);
			return false;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
			this.showAlertDialog(R.string.accountauth_error_not_mail_format, null);
			return false;
		}
		return true;
	}

	/**
	 * PINの判定
	 *
	 * @param pass 判定対象のパスワード
	 * @return true : 判定OK, false : 判定NG
	 */
	public boolean isValidPin(String pass) {
		// Only presence is checked: any non-empty string passes.
		if (pass == null) {
			this.showAlertDialog(R.string.accountauth_error_no_pin, null);
			return false;
		}
		if (pass.length() == 0) {
			this.showAlertDialog(R.string.accountauth_error_no_pin, null);
			return false;
		}
		return true;
	}

	/**
	 * Idle means none of the four listed sync types is running, the download manager is not
	 * running and the purchase manager has no pending work. Any one of these keeps the wait loop
	 * going.
	 */
	public final boolean isSyncIdle() {
		if (this.syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
			return false;
		}
		if (this.syncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND)) {
			return false;
		}
		if (this.syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)) {
			return false;
		}
		if (this.downloadManager.isRunning()) {
			return false;
		}
		if (this.purchaseManager3.hasPendingWork()) {
			return false;
		}
		if (this.syncManager.isSyncing(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL)) {
			return false;
		}
		return true;
	}

	/**
	 * アラートダイアログを閉じる。
	 */
	public void dismissAlertDialog() {
		// The isShowing check turns calls on an absent or already closed dialog into no-ops.
		if (this.alertDialog != null && this.alertDialog.isShowing()) {
			this.alertDialog.dismiss();
		}
	}

	/**
	 * プログレスダイアログを閉じる
	 */
	public void dismissProgressDialog() {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		this.progressDialog = null;
	}

	/**
	 * The message is a string resource id; the listener may be null, as the validation methods
	 * pass.
	 */
	public void showAlertDialog(int message, MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
		String messageText = this.getResources().getString(message);
		this.showSingleButtonAlert(messageText, listener);
	}

	public void showSingleButtonAlert(String message, MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
		// Both dialogs are closed first, so at most one dialog from these helpers is on screen.
		this.dismissProgressDialog();
		this.dismissAlertDialog();
		String btnText = this.getResources().getString(R.string.signin_btn_ok);
		this.alertDialog = MGDialogManager.showSimpleAlertDialog(this, message, btnText, true, listener);
	}

	public void showProgressDialog(String message) {
		this.dismissAlertDialog();
		this.dismissProgressDialog();
		// Unlike the wait dialog in onCreate, this one is created with false and no cancel
		// listener.
		this.progressDialog =
				MGDialogManager.createProgressDialogWithMessage(this, message, false, null);
		this.progressDialog.show();
	}

	public void showTwinButtonAlert(Context context, String title, String message,
			String btnText, boolean cancelListener, MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener) {
		this.dismissProgressDialog();
		this.dismissAlertDialog();
		// The single boolean parameter is passed for two arguments of the library call.
		this.alertDialog = MGDialogManager.showTwinBtnAlertDialogFull(
				context, title, message, btnText, cancelListener, cancelListener, listener);
	}

	/**
	 * メッセージIDを設定してエラーダイアログを出す。
	 *
	 * @param messageID メッセージのID
	 * @param detail エラー詳細
	 * @param listener ok時のリスナー
	 */
	public void showErrorAlert(int messageID, String detail,
			MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
		String formatString = this.getResources().getString(messageID);
		String message = MGDialogManager.formatMessageWithDetail(formatString, detail);
		this.showSingleButtonAlert(message, listener);
	}

	/**
	 * API実行時のステータスコードエラーをメッセージで表示する共通処理。
	 *
	 * @param errorMessage エラーのメッセージ
	 * @param errorCode エラーコード
	 * @param listener ok時の処理
	 */
	public void handleErrorCode(String errorMessage, int errorCode,
			MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener) {
		// Code -999 shows nothing and just runs the listener's confirm path. Codes -24 and -17 use
		// dedicated dialogs, and other listed codes map to their own message resources. For
		// example, -103 shows the email-or-password mismatch text with errorMessage as the detail.
		// Any unlisted code falls back to the cannot-connect message.
		if (errorCode == -999) {
			if (listener != null) {
				listener.onConfirm();
			}
			return;
		} else if (errorCode == -24) {
			this.dismissProgressDialog();
			this.dismissAlertDialog();
			alertDialog = MGDialogManager.showVersionUpDialog(
					AccountAuthActivity.this, listener);
		} else if (errorCode == -17) {
			this.dismissProgressDialog();
			this.dismissAlertDialog();
			alertDialog = MGDialogManager.showMaintenanceDialog(
					AccountAuthActivity.this, listener);
		} else if (errorCode == -119) {
			this.showErrorAlert(R.string.accountauth_error_email_parameter_mismatch,
					errorMessage, listener);
		} else if (errorCode == -112) {
			this.showErrorAlert(R.string.accountauth_error_device_registration_limit,
					errorMessage, listener);
		} else if (errorCode == -113) {
			this.showErrorAlert(R.string.accountauth_error_reached_limit_of_changing,
					errorMessage, listener);
		} else if (errorCode == -103) {
			this.showErrorAlert(R.string.accountauth_error_not_matched_email_or_password,
					errorMessage, listener);
		} else if (errorCode == -104) {
			this.showErrorAlert(R.string.network_error_account_lock, errorMessage, listener);
		} else {
			this.showErrorAlert(R.string.accountauth_error_cant_connect, errorMessage, listener);
		}
	}

	/**
	 * Empty override: this activity does nothing when asked to close through this call.
	 */
	@Override
	public void closeActivity() {
	}

	/**
	 * 端末一覧の取得結果を保持して、addObserver時に取得済みであれば必ず通知する。
	 */
	public class DeviceListAsyncTaskExecutor extends Observable {
		public AccountAuthConnection.ListDevicesResponseData deviceList = null;

		public static void resetChanged(DeviceListAsyncTaskExecutor executor) {
			executor.clearChanged();
		}

		public static void markChanged(DeviceListAsyncTaskExecutor executor) {
			executor.setChanged();
		}

		@Override
		public void addObserver(Observer obs) {
			super.addObserver(obs);
			if (this.deviceList != null) {
				// Calls the new observer directly with the cached list, bypassing the changed
				// flag.
				obs.update(this, this.deviceList);
			}
		}
	}

	/**
	 * Confirm and cancel both end the activity, so dismissing the alert in either way leaves the
	 * screen.
	 */
	public static class FinishActivityAlertListener implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {
		public final AccountAuthActivity activity;

		public FinishActivityAlertListener(AccountAuthActivity activity) {
			this.activity = activity;
		}

		/** {@inheritDoc} */
		@Override
		public void onConfirm() {
			this.activity.finish();
		}

		/** {@inheritDoc} */
		@Override
		public void onCancel() {
			this.activity.finish();
		}
	}

	public static class SyncIdleWaitObserver implements Observer{
		public final AccountAuthActivity	activity; 

		public SyncIdleWaitObserver(final AccountAuthActivity activity){
			this.activity = activity;
		}

		/**
		 * Removing before posting debounces the checks: a burst of notifications results in one
		 * check, one second after the last of them.
		 */
		public final void scheduleSyncCheck() {
			this.activity.handler3.removeCallbacks(this.checkSyncComplete);
			this.activity.handler3.postDelayed(this.checkSyncComplete, 1000);
		}

		public final void requestSyncCheck() {
			this.scheduleSyncCheck();
		}

		/**
		 * Each pass cancels the sync, purchase and download tasks again before testing idle. When
		 * idle, it unregisters from all three sources and posts the scene setup once; otherwise it
		 * reschedules itself one second later.
		 */
		public final Runnable	checkSyncComplete = new Runnable() {
			@Override
			public void run() {
				// cancel task
				activity.syncManager.cancelSync();
				activity.purchaseManager3.cancelAllTasks();
				activity.downloadManager.cancelAllDownloads();
				if (activity.isSyncIdle()) {
					activity.syncManager.deleteSyncObserver(SyncIdleWaitObserver.this);
					activity.purchaseManager3.deleteObserver(SyncIdleWaitObserver.this);
					activity.downloadServiceManager.deleteObserver(SyncIdleWaitObserver.this);
					activity.handler3.removeCallbacks(dismissAndShowScene);
					activity.handler3.post(dismissAndShowScene);
				} else {
					scheduleSyncCheck();
				}
			}
		};
		public final Runnable	dismissAndShowScene = new Runnable() {
			@Override
			public void run() {
				activity.dismissProgressDialog();
				// If the user cancelled the wait and the activity is finishing, the scene is not
				// built.
				if (activity.isFinishing()) {
					return;
				}
				activity.setUpSceneContainer();
			}
		};

		@Override
		public void update(Observable observable, Object data) {
			// Sync notices always trigger a check. Contents-list notices trigger one only when
			// fromCache is true, and downloading notices only when the download has finished. Any
			// other data, including the null sent by CancelTasksAndCheckIdleRunnable, falls to the
			// last branch.
			if (data instanceof SyncNotifyData) {
				final SyncNotifyData dataInfo = (SyncNotifyData) data;
				this.requestSyncCheck();
			} else if (data instanceof ObserverNotificationInfo && ((ObserverNotificationInfo) data).type == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
				final ObserverNotificationInfo obsInfo = (ObserverNotificationInfo) data;
				if (!obsInfo.contentsListReceivedInfo.fromCache) {
					return;
				}
				this.scheduleSyncCheck();
			} else if (data instanceof ObserverNotificationInfo && ((ObserverNotificationInfo) data).type == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
				final ObserverNotificationInfo obsInfo = (ObserverNotificationInfo) data;
				if (obsInfo.downloadingInfo.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
					return;
				}
				this.scheduleSyncCheck();
			} else {
				this.scheduleSyncCheck();
			}
		}
	}

	/**
	 * Cancelling the wait dialog unregisters the shared observer from the same three managers it
	 * was added to, then finishes the activity.
	 */
	public static class SyncWaitCancelListener implements DialogInterface.OnCancelListener {
		public final AccountAuthActivity activity;
		public final Observer observer;
		public SyncWaitCancelListener(AccountAuthActivity activity, Observer obs) {
				this.activity = activity;
				this.observer = obs;
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			this.activity.syncManager.deleteSyncObserver(this.observer);
			this.activity.purchaseManager3.deleteObserver(this.observer);
			this.activity.downloadServiceManager.deleteObserver(this.observer);
			this.activity.finish();
		}

	}

	/**
	 * Cancels the running work, then posts a call to update(null, null) that starts the first
	 * one-second idle check.
	 */
	public static class CancelTasksAndCheckIdleRunnable implements Runnable {

		public final AccountAuthActivity activity;
		public final Observer observer;

		public CancelTasksAndCheckIdleRunnable(AccountAuthActivity activity, Observer obs) {
			this.activity = activity;
			this.observer = obs;
		}
		@Override
		public void run() {
			// cancel task
			this.activity.syncManager.cancelSync();
			this.activity.purchaseManager3.cancelAllTasks();
			this.activity.downloadManager.cancelAllDownloads();
			this.activity.handler3.post(new Runnable() {
				@Override
				public void run() {
					// null arguments fall through to the default branch of update()
					observer.update(null, null);
				}
			});
		}
	}

	// 端末一覧の取得結果を保持してObserverに通知する
	public static class DeviceListResultListener implements AccountAuthConnection.ConnectionResultListener {
		/**
		 * Bridges the connection callback to the executor's observers.
		 */
		public final AccountAuthActivity.DeviceListAsyncTaskExecutor executor;

		public DeviceListResultListener(AccountAuthActivity.DeviceListAsyncTaskExecutor executor){
			this.executor = executor;
		}

		@Override
		public void onResult(String requestType, int responseCode, Object result) {
			// The cached list is replaced on each result. notifyObservers delivers nothing unless
			// the changed flag is set first, so markChanged must precede it and resetChanged
			// follows it.
			executor.deviceList = (AccountAuthConnection.ListDevicesResponseData)result;
			AccountAuthActivity.DeviceListAsyncTaskExecutor.markChanged(executor);
			executor.notifyObservers(executor.deviceList);
			AccountAuthActivity.DeviceListAsyncTaskExecutor.resetChanged(executor);
		}
	}
}

/*
 * Coordinates opening an episode viewer once its content has been downloaded, holding a progress
 * dialog, the content id and a pending flag that its nested listeners share. A download request
 * reports back through DownloadResultListener or DownloadConnectionListener, and on success both
 * call waitForDownload, which shows a spinner the user can cancel and registers the
 * DownloadViewerObserver with the download service. The observer reacts to download notifications
 * for its own item, removes itself, dismisses the dialog and either starts the streaming or normal
 * viewer or reports an error. Most end paths call requestSeriesRefresh to clear the series
 * screen's busy state and notifyShowViewer to tell the registered callback.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class EpisodeViewerStarter {
	/**
	 * Spinner shared across calls, where null means none is held; hasDialog and showProgressDialog
	 * rely on this to reuse an existing dialog instead of creating a second one.
	 */
	public ProgressDialog progressDialog = null;
	/**
	 * Content id passed to cancelDownload when the user cancels or a pending download is
	 * abandoned; this class reads it but never sets it.
	 */
	public String contentId = null;
	/**
	 * If this is true when waitForDownload runs, the download is cancelled at once instead of
	 * being watched, and the flag is reset to false.
	 */
	public boolean downloadPending = false;
	
	/**
	 * Optional callback told through notifyShowViewer that the viewer flow has ended; when it is
	 * null, nobody is told.
	 */
	public ExtendUriAction.ShowViewerInterface showViewerInterface = null;
	
	public final Activity activity;
	
	public EpisodeViewerStarter(Activity activity) {
		this.activity = activity;
	}

	// Result codes other than these are reported to the user as download errors
	public static boolean isDisplayableError(EpisodeViewerStarter starter, int code) {
		// For example, code 2 gives true and code -7 gives false, so -7 is never shown as an error
		// here.
		return code != 0 && 3 != code && 5 != code && -11 != code && -7 != code && -100 != code && -101 != code;
	}

	/**
	 * Builds the spinner only when none is held; if one exists, it keeps it and only swaps its
	 * cancel listener, so repeated waits share one dialog. It does not show the dialog; showDialog
	 * does that.
	 */
	public void showProgressDialog(DialogInterface.OnCancelListener cancelListener) {
		if (!hasDialog()) {
			String message = activity.getString(R.string.contents_downloading_getting_content_list);
			progressDialog = MGDialogManager.createProgressDialogWithMessage(activity, message, true, cancelListener);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		} else {
			progressDialog.setOnCancelListener(cancelListener);
		}
	}

	/**
	 * Dismisses only a showing dialog and only while the activity is alive, but it clears the
	 * reference in every case, so the next showProgressDialog builds a fresh dialog.
	 */
	public final void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			if (!isActivityGone()) {
				progressDialog.dismiss();
			}
		}
		progressDialog = null;
	}
	
	/**
	 * Unlike dismissDialog, this does not check the activity, and it clears the reference only
	 * when the dialog was showing.
	 */
	public void dismissDialogIfShowing() {
		if(progressDialog == null) {
			return;
		}
		
		if(progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public boolean hasDialog() {
		return (progressDialog != null);
	}

	/**
	 * A null activity counts as gone, so callbacks that arrive after teardown return early.
	 */
	public final boolean isActivityGone() {
		return (activity == null || activity.isFinishing());
	}

	
	/**
	 * Shows the spinner on the UI thread and starts listening for download notifications, unless
	 * downloadPending was set, in which case it cancels the download and ends the flow at once.
	 */
	public static void waitForDownload(
			final EpisodeViewerStarter starter,
			final MGDownloadServiceManager mgDownloadServiceManager,
			final MGDownloadManager downloadManager,
			final Observer observer) {
		
		// Cancelling the spinner stops the download for contentId and unregisters the observer, so
		// no later notification opens a viewer, then ends the flow the same way a finished
		// download does.
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				downloadManager.cancelDownload(starter.contentId);

				mgDownloadServiceManager.deleteObserver(observer);

				starter.dismissDialog();
				starter.requestSeriesRefresh();
				
				starter.notifyShowViewer();
			}
		};
		
		// Captured before the UI post so the posted runnable sees this call's value even though
		// the flag is reset below; when it is true, no dialog is shown.
		final boolean pending = starter.downloadPending;
		starter.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (starter.isActivityGone() || pending) {
					return;
				}
				starter.showProgressDialog(cancelListener);
				starter.showDialog();
			}
		});

		// Pending branch: cancels, clears the dialog and notifies without ever registering the
		// observer.
		if (starter.downloadPending) {
			starter.downloadPending = false;
			downloadManager.cancelDownload(starter.contentId);
			starter.dismissDialog();
			starter.requestSeriesRefresh();
			starter.notifyShowViewer();
		} else {
			// From here on, DownloadViewerObserver.update drives the rest of the flow.
			mgDownloadServiceManager.addObserver(observer);
		}
	}
	
	/**
	 * Only activities implementing SeriesCommonInterface are affected; setBusy(false) runs on the
	 * main looper 50 ms later and is skipped if the activity has gone by then.
	 */
	public final void requestSeriesRefresh() {
		if (activity instanceof SeriesCommon.SeriesCommonInterface) {
			new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isActivityGone()) {
						return;
					}
					((SeriesCommon.SeriesCommonInterface) activity).setBusy(false);
				}
			}, 50L);
		}
	}
	
	public final void notifyShowViewer() {
		if (showViewerInterface != null) {
			showViewerInterface.onViewerOpened();
		}
	}

	public void showDialog() {
		if (progressDialog != null && !isActivityGone()) {
			progressDialog.show();
		}
	}

	/**
	 * Watches the download service for notifications about one item and opens the viewer once that
	 * item's download is usable.
	 */
	public static class DownloadViewerObserver implements Observer {
		public final EpisodeViewerStarter starter;
		public final MGOnlineContentsListItem item;
		public final MGDownloadServiceManager serviceManager;
		public final MGDatabaseManager databaseManager;
		public final MGFileManager fileManager;
		public final MGPurchaseContentsManager purchaseManager;
		public final SyncManager syncManager;

		public DownloadViewerObserver(EpisodeViewerStarter starter,
				MGOnlineContentsListItem item, MGDownloadServiceManager
				serviceManager, MGDatabaseManager databaseManager,
				MGFileManager fileManager, MGPurchaseContentsManager
				purchaseManager, SyncManager syncManager) {
			this.starter = starter;
			this.item = item;
			this.serviceManager = serviceManager;
			this.databaseManager = databaseManager;
			this.fileManager = fileManager;
			this.purchaseManager = purchaseManager;
			this.syncManager = syncManager;
		}

		@Override
		public void update(Observable observable, Object obj) {
			// Only downloading notifications count; other types and objects that are not
			// ObserverNotificationInfo are ignored.
			if (obj instanceof ObserverNotificationInfo) {
				ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo) obj;
				if (observerNotificationInfo.type != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
					return;
				}
				final ObserverNotificationInfo.DownloadingInfo downloadingInfo = observerNotificationInfo.downloadingInfo;
				// A notification for another content id, or an item with no id, only refreshes the
				// series screen, and the observer stays registered.
				if (this.item == null || this.item.getContentsId() == null
						|| !this.item.getContentsId().equals(downloadingInfo.contentsId)) {
					this.starter.requestSeriesRefresh();
				} else if (this.item == null || this.item.isMarked() || this.item.hasStatusFlags(24)) {
					this.starter.requestSeriesRefresh();
				} else {
					ObserverNotificationInfo.DownloadingInfo.NotifyType notifyType = downloadingInfo.notifyType;
					// The first file finished while the item is in progressive download, so the
					// observer detaches and starts the streaming viewer; with any other status,
					// this notification is ignored and the observer keeps waiting.
					if (notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE
							&& downloadingInfo.fileIndex == 0) {
						if (this.item.getStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) {
							this.serviceManager.deleteObserver(this);
							this.starter.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (DownloadViewerObserver.this.starter.isActivityGone()) {
										return;
									}
									DownloadViewerObserver.this.starter.dismissDialog();
									StoreUtils.startViewerStreaming(DownloadViewerObserver.this.starter.activity, DownloadViewerObserver.this.item, DownloadViewerObserver.this.databaseManager, false, DownloadViewerObserver.this.fileManager, DownloadViewerObserver.this.purchaseManager, DownloadViewerObserver.this.syncManager);
									DownloadViewerObserver.this.starter.requestSeriesRefresh();
									DownloadViewerObserver.this.starter.notifyShowViewer();
								}
							});
						}
					} else if (notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
						this.serviceManager.deleteObserver(this);
						this.starter.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (DownloadViewerObserver.this.starter.isActivityGone()) {
									return;
								}
								DownloadViewerObserver.this.starter.dismissDialog();
								DownloadViewerObserver.this.starter.requestSeriesRefresh();
								if (downloadingInfo.fileIndex == 0) {
									StoreUtils.startViewer(DownloadViewerObserver.this.starter.activity, DownloadViewerObserver.this.item, DownloadViewerObserver.this.databaseManager, DownloadViewerObserver.this.purchaseManager, DownloadViewerObserver.this.syncManager, false);
									DownloadViewerObserver.this.starter.notifyShowViewer();
									return;
								}
								boolean isDisplayableError = EpisodeViewerStarter.isDisplayableError(DownloadViewerObserver.this.starter, downloadingInfo.fileIndex);
								// Errors are never shown over MainActivity, but the flow is still
								// ended through notifyShowViewer.
								if (DownloadViewerObserver.this.starter.activity instanceof MainActivity) {
									isDisplayableError = false;
								}
								if (isDisplayableError) {
									// notifyShowViewer waits until the user confirms the error
									// dialog.
									MGDialogManager.showDownloadErrorDialog(DownloadViewerObserver.this.starter.activity, downloadingInfo.fileIndex, new MGDialogManager.SingleBtnAlertDlgListener() {
										@Override
										public void onConfirm() {
											DownloadViewerObserver.this.starter.notifyShowViewer();
										}
									});
								} else {
									DownloadViewerObserver.this.starter.notifyShowViewer();
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Handles the connection step's result: an error or a missing id only refreshes, status -7
	 * only refreshes, displayable status codes show an error, and anything else moves on to
	 * waitForDownload.
	 */
	public static class DownloadConnectionListener implements MGTaskManager.ConnectionNotifyListener {
		public final EpisodeViewerStarter starter;
		public final MGDownloadServiceManager serviceManager;
		public final MGDownloadManager downloadManager;
		public final Observer observer;

		public DownloadConnectionListener(EpisodeViewerStarter starter,
				MGDownloadServiceManager serviceManager, MGDownloadManager downloadManager,
				Observer observer) {
			this.starter = starter;
			this.serviceManager = serviceManager;
			this.downloadManager = downloadManager;
			this.observer = observer;
		}

		@Override
		public boolean onConnectionNotify(int error, int status, String contentId, MGLightContentsListItem item, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContentList) {
			// Every path returns false.
			if (this.starter.isActivityGone()) {
				return false;
			}
			if (error == 0 && contentId != null) {
				if (status == -7) {
					this.starter.requestSeriesRefresh();
					return false;
				} else if (EpisodeViewerStarter.isDisplayableError(this.starter, status)) {
					this.starter.dismissDialog();
					// On MainActivity the error dialog is skipped, so notifyShowViewer is not
					// called, while the series refresh below still runs.
					if (!(this.starter.activity instanceof MainActivity) && !this.starter.isActivityGone()) {
						MGDialogManager.showSingleBtnAlertDialog(this.starter.activity, MGDialogManager.formatErrorMessage(this.starter.activity.getString(R.string.CONTENTS_DOWNLOAD_ERROR), status), this.starter.activity.getString(R.string.dialog_ok), new MGDialogManager.SingleBtnAlertDlgListener() {
							@Override
							public void onConfirm() {
								DownloadConnectionListener.this.starter.notifyShowViewer();
							}
						});
					}
					this.starter.requestSeriesRefresh();
					return false;
				} else {
					EpisodeViewerStarter.waitForDownload(this.starter, this.serviceManager, this.downloadManager, this.observer);
					return false;
				}
			} else {
				this.starter.requestSeriesRefresh();
				return false;
			}
		}
	}

	/**
	 * Result 2 ends the flow at once without waiting, result 0 starts waiting for the download,
	 * and any other result does nothing.
	 */
	public static class DownloadResultListener implements StoreUtils.StartDownloadResultListener {
		public final EpisodeViewerStarter starter;
		public final MGDownloadServiceManager serviceManager;
		public final MGDownloadManager downloadManager;
		public final Observer observer;

		public DownloadResultListener(EpisodeViewerStarter starter,
				MGDownloadServiceManager serviceManager, MGDownloadManager downloadManager,
				Observer observer) {
			this.starter = starter;
			this.serviceManager = serviceManager;
			this.downloadManager = downloadManager;
			this.observer = observer;
		}

		@Override
		public void onDownloadResult(int result, MGOnlineContentsListItem item) {
			if (this.starter.isActivityGone()) {
				return;
			}
			if (result == 2) {
				this.starter.requestSeriesRefresh();
				this.starter.notifyShowViewer();
			} else if (result == 0) {
				EpisodeViewerStarter.waitForDownload(this.starter, this.serviceManager, this.downloadManager, this.observer);
			}
		}
	}
	
}

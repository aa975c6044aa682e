package com.talbeza.android.sh_hanadan.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;

import java.util.Observer;

/**
 * Holds the progress dialog and callbacks for one attempt to open an episode viewer. The listener
 * classes below share one instance and read and write its public fields.
 */
public class EpisodeViewerStarter {
	public ProgressDialog progressDialog = null;
	public String contentId = null;
	public boolean downloadPending = false;
	
	public ExtendUriAction.ShowViewerInterface showViewerInterface = null;
	
	public final Activity activity;
	
	public EpisodeViewerStarter(Activity activity) {
		this.activity = activity;
	}

	// Result codes other than these are reported to the user as download errors
	public static boolean isDisplayableError(EpisodeViewerStarter starter, int code) {
		return code != 0 && 3 != code && 5 != code && -11 != code && -7 != code && -100 != code && -101 != code;
	}

	public void showProgressDialog(DialogInterface.OnCancelListener cancelListener) {
		// An existing dialog is reused and only its cancel listener is replaced, so a second call
		// never stacks a second dialog.
		if (!hasDialog()) {
			String message = activity.getString(R.string.contents_downloading_getting_content_list);
			progressDialog = MGDialogManager.createProgressDialogWithMessage(activity, message, true, cancelListener);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		} else {
			progressDialog.setOnCancelListener(cancelListener);
		}
	}

	public final void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			// On a finishing activity the dismiss is skipped, but the field is still cleared, so
			// hasDialog() reports false afterwards.
			if (!isActivityGone()) {
				progressDialog.dismiss();
			}
		}
		progressDialog = null;
	}
	
	public void dismissDialogIfShowing() {
		if(progressDialog == null) {
			return;
		}
		
		// Unlike dismissDialog(), a dialog that exists but is not showing is kept, so hasDialog()
		// stays true.
		if(progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public boolean hasDialog() {
		return (progressDialog != null);
	}

	public final boolean isActivityGone() {
		return (activity == null || activity.isFinishing());
	}

	
	public static void waitForDownload(
			final EpisodeViewerStarter starter,
			final MGDownloadServiceManager mgDownloadServiceManager,
			final MGDownloadManager downloadManager,
			final Observer observer) {
		
		// Cancelling stops the download and detaches the observer, so no later notification opens
		// a viewer. It still calls notifyShowViewer so the caller's flow finishes.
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
		
		// The dialog is created on the UI thread, while the observer below is registered on the
		// calling thread. Registration can therefore happen before the dialog appears.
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

		// A pending flag is consumed here and ends the flow at once. The download is cancelled and
		// the observer is never registered.
		if (starter.downloadPending) {
			starter.downloadPending = false;
			downloadManager.cancelDownload(starter.contentId);
			starter.dismissDialog();
			starter.requestSeriesRefresh();
			starter.notifyShowViewer();
		} else {
			mgDownloadServiceManager.addObserver(observer);
		}
	}
	
	public final void requestSeriesRefresh() {
		if (activity instanceof SeriesCommon.SeriesCommonInterface) {
			// Clears the series screen's busy state 50 ms later on the main looper. Only
			// activities implementing SeriesCommonInterface are affected.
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
	
}

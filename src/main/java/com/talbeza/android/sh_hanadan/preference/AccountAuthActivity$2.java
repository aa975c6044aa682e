package com.talbeza.android.sh_hanadan.preference;

import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;

import java.util.Observable;
import java.util.Observer;

/**
 * One instance is registered with sync, purchase and download sources. Relevant events restart a
 * one-second delay before idleness is checked.
 */
public class AccountAuthActivity$2 implements Observer{
	public final AccountAuthActivity	activity; 

	public AccountAuthActivity$2(final AccountAuthActivity activity){
		this.activity = activity;
	}

	public final void scheduleSyncCheck() {
		// Removing first keeps a single pending check. A burst of events gives one check 1000 ms
		// after the last event.
		this.activity.handler3.removeCallbacks(this.checkSyncComplete);
		this.activity.handler3.postDelayed(this.checkSyncComplete, 1000);
	}

	public final void requestSyncCheck() {
		this.scheduleSyncCheck();
	}

	public final Runnable	checkSyncComplete = new Runnable() {
		@Override
		public void run() {
			// cancel task
			activity.syncManager.cancelSync();
			activity.purchaseManager3.cancelAllTasks();
			activity.downloadManager.cancelAllDownloads();
			if (activity.isSyncIdle()) {
				activity.syncManager.deleteSyncObserver(AccountAuthActivity$2.this);
				activity.purchaseManager3.deleteObserver(AccountAuthActivity$2.this);
				activity.downloadServiceManager.deleteObserver(AccountAuthActivity$2.this);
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
			// The dialog is dismissed either way, but no scene is built once the activity is
			// finishing.
			if (activity.isFinishing()) {
				return;
			}
			activity.setUpSceneContainer();
		}
	};

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof SyncNotifyData) {
			final SyncNotifyData dataInfo = (SyncNotifyData) data;
			this.requestSyncCheck();
		} else if (data instanceof ObserverNotificationInfo && ((ObserverNotificationInfo) data).type == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
			final ObserverNotificationInfo obsInfo = (ObserverNotificationInfo) data;
			// Failed list receptions and download notices other than "downloaded" are ignored.
			// Everything else, null included, schedules a check.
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

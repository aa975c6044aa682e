/*
 * Looks up one online item by content id on a background thread while a spinner is shown, then
 * hands the result to the listener on the UI thread. getItem turns both a missing item and one
 * StoreConfig excludes into null, so the listener must handle null.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

public class GetItemFromServerTask extends AsyncTask<Void, Integer, MGOnlineContentsListItem> {
	public Activity activity;
	public ProgressDialog progressDialog;
	
	public String contentId;
	public MGPurchaseContentsManager purchaseManager;
	public GetItemFromServerListener listener;

	public GetItemFromServerTask(Activity activity, String contentId, MGPurchaseContentsManager purchaseManager, GetItemFromServerListener listener) {
		this.activity = activity;
		this.contentId = contentId;
		this.listener = listener;
		this.purchaseManager = purchaseManager;
	}
	
	@Override
	public void onPreExecute() {
		String message = activity.getString(R.string.contents_downloading_getting_content_list);
		progressDialog = MGDialogManager.createProgressDialogWithMessage(activity, message, false, null);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	@Override
	public MGOnlineContentsListItem doInBackground(Void... params) {
		return getItem();
	}

	@Override
	public void onPostExecute(final MGOnlineContentsListItem item) {
		// The dialog is dismissed only while the activity is alive, but the listener is called
		// either way, so it may run for a finishing activity.
		if (!activity.isFinishing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		
		listener.onItemFetched(item);
	}

	public MGOnlineContentsListItem getItem() {
		// Runs on the background thread, since doInBackground is its only caller here.
		MGOnlineContentsListItem item = purchaseManager.getOnlineItemSync(contentId);
		if (item == null || StoreConfig.isExcludedItem(item)) {
			return null;
		} else {
			return item;
		}
	}
}

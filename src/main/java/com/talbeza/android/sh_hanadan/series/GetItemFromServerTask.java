/*
 * Looks up one online item by id off the UI thread while a spinner dialog is shown, then passes
 * the result to a listener. onPreExecute builds and shows the dialog, and doInBackground runs
 * findItem. findItem asks the purchase manager synchronously and drops items that StoreConfig
 * excludes. onPostExecute dismisses the dialog and passes the item, or null, to the listener.
 */
package com.talbeza.android.sh_hanadan.series;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.store.StoreConfig;

public class GetItemFromServerTask extends AsyncTask<Void, Void, MGOnlineContentsListItem> {

    public Activity activity;
    public String itemId;
    public GetItemFromServerListener resultListener;
    public ProgressDialog progressDialog;
    public MGPurchaseContentsManager purchaseContentsManager;

    public GetItemFromServerTask(Activity activity, String itemId, MGPurchaseContentsManager purchaseContentsManager, GetItemFromServerListener resultListener) {
        this.activity = activity;
        this.itemId = itemId;
        this.resultListener = resultListener;
        this.purchaseContentsManager = purchaseContentsManager;
    }

    /**
     * アイテムが見つからない、または対象外のアイテムの場合はnullを返します
     */
    public MGOnlineContentsListItem findItem() {
        MGOnlineContentsListItem item = purchaseContentsManager.getOnlineItemSync(itemId);
        // A missing item and an excluded item both come back as null, so the listener cannot tell
        // them apart.
        if (item == null || StoreConfig.isExcludedItem(item)) {
            return null;
        } else {
            return item;
        }
    }

    @Override
    public void onPreExecute() {
        progressDialog = MGDialogManager.createProgressDialogWithMessage(activity, activity.getString(R.string.contents_downloading_getting_content_list), false, null);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    public MGOnlineContentsListItem doInBackground(Void[] params) {
        return findItem();
    }

    @Override
    public void onPostExecute(MGOnlineContentsListItem result) {
        // The dialog is left alone when the activity is finishing, but the listener below is still
        // called, so it must cope with a closing activity.
        if (!activity.isFinishing()) {
            progressDialog.dismiss();
        }
        resultListener.onItemFetched(result);
    }

}

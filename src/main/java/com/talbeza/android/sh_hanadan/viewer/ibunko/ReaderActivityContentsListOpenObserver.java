/*
 * Removes itself from purchaseContentsManager after the first contents list that came from the
 * network. It then fills activity.contentsItem for contentId before initBookPageView builds the
 * reader.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.content.Intent;
import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;

import java.util.Observable;
import java.util.Observer;

public class ReaderActivityContentsListOpenObserver implements Observer {
    public final ReaderActivity activity;
    public final String contentId;
    public final Intent intent;

    public ReaderActivityContentsListOpenObserver(ReaderActivity readerActivity, String contentId, Intent intent) {
        this.activity = readerActivity;
        this.contentId = contentId;
        this.intent = intent;
    }

    /**
     * Waits for the synced contents list, then looks the content up and opens it as setOpenedItem
     * does; an unknown id closes the viewer.
     */
    @Override // java.util.Observer
    public void update(Observable observable, Object data) {
        // The cast assumes every notification carries an ObserverNotificationInfo.
        ObserverNotificationInfo info = (ObserverNotificationInfo) data;
        if (info.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
            return;
        }
        // A list that did not come from the network is skipped and the observer stays registered,
        // so it keeps waiting.
        if (!info.contentsListReceivedInfo.fromNetwork) {
            return;
        }
        // Unregistering comes before the finishing check, so a finishing activity also stops
        // observing and gets no later updates.
        this.activity.purchaseContentsManager.deleteObserver(this);
        if (this.activity.isFinishing()) {
            return;
        }
        this.activity.contentsItem = MGContentsManager.getOnlineItem(this.contentId);
        if (this.activity.contentsItem == null) {
            Log.e("PUBLIS", "ReaderActivity:setOpendItem item is null");
            this.activity.finish();
            return;
        }
        // The contentId and Intent given at construction are passed on unchanged.
        this.activity.initBookPageView(this.contentId, this.intent);
    }
}

/*
 * Listener that, when a contents list arrives, sets the visibility of one reader navigation button
 * for a given contents id. The button is hidden unless the online item is hidden content, is not
 * locked by the store config, and is either untagged or purchased. When all of these hold,
 * reverse-direction reading shows the button. Otherwise, if the button is one of the two
 * navigation buttons, the other one is shown with a swapped drawable.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.view.View;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.store.StoreConfig;

public class ReaderActivity$52 implements MGTaskManager.GetContentsListConnectionListener {
    public final ReaderActivity activity;
    public final View button;
    public final String contentsId;

    public ReaderActivity$52(ReaderActivity readerActivity, String str, View view) {
        this.activity = readerActivity;
        this.contentsId = str;
        this.button = view;
    }

    @Override // com.talbeza.android.sh_hanadan.common.MGTaskManager.GetContentsListConnectionListener
    public void onContentsListReceived(int i, String str) {
        // Leaves the views untouched once the activity is finishing.
        if (this.activity.isFinishing()) {
            return;
        }
        MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(this.contentsId);
        if (onlineItem != null && onlineItem.hiddenContent && !StoreConfig.isLocked(onlineItem) && (!onlineItem.hasHiddenTag || onlineItem.isPurchasedFlag())) {
            if (this.activity.isReverseDirection()) {
                this.button.setVisibility(0);
                return;
            }
            // The button stays visible only when both previousRequested and nextRequested are set.
            if (!this.activity.previousRequested || !this.activity.nextRequested) {
                this.button.setVisibility(4);
            }
            // When nextButton is the one passed in, beforeButton takes its place using the
            // next-right drawable; the branch below mirrors this case.
            if (this.activity.nextButton == this.button) {
                this.activity.beforeButton.setVisibility(0);
                this.activity.beforeButton.setBackgroundResource(R.drawable.btn_next_right);
            }
            if (this.activity.beforeButton == this.button) {
                this.activity.nextButton.setVisibility(0);
                this.activity.nextButton.setBackgroundResource(R.drawable.btn_before_right);
                return;
            }
            return;
        }
        this.button.setVisibility(4);
    }
}

/*
 * Waits for a contents list that came from the network, then fills in the viewer's price button
 * for one content. update ignores other notice types. It removes itself from
 * purchaseContentsManager before any UI work, and stops if the activity is finishing. It then
 * shows priceButton and picks the coin label or the regular price label from the online list item.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.view.View;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;

import java.util.Observable;
import java.util.Observer;

public class PriceLabelObserver implements Observer {
    public final ViewMenu menu;
    public final String contentsId;

    public PriceLabelObserver(ViewMenu menu, String contentsId) {
        this.menu = menu;
        this.contentsId = contentsId;
    }

    @Override
    public void update(Observable observable, Object data) {
        ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo) data;

        if (observerNotificationInfo.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
            // 関心のある通知でなかったらreturn
            return;
        }
        // A list that did not come from the network is ignored, so the observer stays registered
        // until a network list arrives.
        if (!observerNotificationInfo.contentsListReceivedInfo.fromNetwork) {
            return;
        }
        /* Observer登録解除 */
        menu.viewerActivity.purchaseContentsManager.deleteObserver(this);

        /* Activityが破棄されている可能性があるので、UI更新前にチェックする */
        if (menu.viewerActivity.isFinishing()) {
            return;
        }

        menu.priceButton.setVisibility(View.VISIBLE);
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        // With no online item the button is still made visible but keeps whatever text it already
        // had.
        if (item == null) {
            return;
        }

        if (item.isCoinRequired()) {
            menu.updateCoinPriceLabel(item);
        } else {
            menu.updatePriceLabel(item);
        }
    }
}

package com.talbeza.android.sh_hanadan.viewer.magazine;

import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;

import java.util.Observable;
import java.util.Observer;

public class ViewMenu$11 implements Observer {
    public final ViewMenu menu;
    public final String contentId;

    public ViewMenu$11(ViewMenu viewMenu, String contentId) {
        this.menu = viewMenu;
        this.contentId = contentId;
    }

    /**
     * Once the synced contents list has arrived, the price button of the look-inside viewer is set
     * up again for the content, on the menu's thread.
     */
    @Override // java.util.Observer
    public void update(Observable observable, Object data) {
        ObserverNotificationInfo info = (ObserverNotificationInfo) data;
        if (info.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
            return;
        }
        if (!info.contentsListReceivedInfo.fromNetwork) {
            return;
        }
        this.menu.viewerActivity.purchaseContentsManager.deleteObserver(this);
        this.menu.handler.post(new Runnable() {
            @Override
            public void run() {
                if (contentId.equals(menu.viewerActivity.contentId)) {
                    menu.setupPurchaseButton();
                }
            }
        });
    }
}

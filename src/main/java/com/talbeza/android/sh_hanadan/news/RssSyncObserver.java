/*
 * Starts the shared RSS download when the network layer reports a connection or an authentication
 * result. update reacts only to network-connection notifications and passes its stored URL and
 * context to RSSItemCache.startParse, which ignores the call while a load is already running.
 */
package com.talbeza.android.sh_hanadan.news;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * ネットワーク接続時にRSSの取得を開始します。<br>
 */
public class RssSyncObserver implements Observer {

	public final String rssUrl;
	public final Context context;

	public RssSyncObserver(String url, Context context) {
		rssUrl = url;
		this.context = context;
	}
	
    @Override
    public void update(Observable observable, Object data) {
        // The notification data must be an ObserverNotificationInfo.
        ObserverNotificationInfo info = (ObserverNotificationInfo)data;

        if (info.type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
            ObserverNotificationInfo.NetworkConnectionInfo.NotifyType notifyType = info.networkConnectionInfo.notifyType;
            if (notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED || notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) {
                // 接続または認証結果の通知時にRSSの取得を開始します
                RSSItemCache.startParse(rssUrl, context);
            }
        }
    }
}

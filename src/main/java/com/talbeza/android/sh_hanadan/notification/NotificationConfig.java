/*
 * Holds a fixed table that maps channel-id string resources to each channel's display-name
 * resource and importance level, built once in a static block.
 * NotificationManagerWrapper.createChannel looks up entries by the same resource id to build a
 * NotificationChannel.
 */
package com.talbeza.android.sh_hanadan.notification;

import android.app.NotificationManager;

import com.talbeza.android.sh_hanadan.R;

import java.util.HashMap;
import java.util.Map;

public class NotificationConfig {

    public static class NotificationInfo{
        public final int channelNameRes;
        public final int importance;   // API26 NotificationManager.IMPORTANCE_XXX

        public NotificationInfo(int nameRes, int importance) {
            this.channelNameRes = nameRes;
            this.importance = importance;
        }
    }

    /**
     * Keys are the R.string ids of the channel ids, not the id text. There are three entries:
     * default and new use default importance, and download uses low importance.
     */
    public static final Map<Integer, NotificationInfo> channelInfos;
    static {
        // 各チャネルIDの定義値と、付随する情報
        Map<Integer, NotificationInfo> map = new HashMap<>();
        map.put(R.string.notification_channel_id_default,
                new NotificationInfo(R.string.notification_channel_name_default, NotificationManager.IMPORTANCE_DEFAULT));
        map.put(R.string.notification_channel_id_new,
                new NotificationInfo(R.string.notification_channel_name_new, NotificationManager.IMPORTANCE_DEFAULT));
        map.put(R.string.notification_channel_id_download,
                new NotificationInfo(R.string.notification_channel_name_download, NotificationManager.IMPORTANCE_LOW));

        channelInfos = map;
    }
}

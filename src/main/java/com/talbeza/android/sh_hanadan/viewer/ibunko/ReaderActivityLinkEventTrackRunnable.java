package com.talbeza.android.sh_hanadan.viewer.ibunko;

import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

public class ReaderActivityLinkEventTrackRunnable implements Runnable {
    public final ReaderActivity activity;
    public final String linkUrl;

    public ReaderActivityLinkEventTrackRunnable(ReaderActivity readerActivity, String linkUrl) {
        this.activity = readerActivity;
        this.linkUrl = linkUrl;
    }

    /**
     * Logs a viewer link event with the current item's contentsId and title plus the tapped
     * linkUrl. contentsItem must be non-null when this runs.
     */
    @Override // java.lang.Runnable
    public void run() {
        MGOnlineContentsListItem item = this.activity.contentsItem;
        AnalyticsConfig.action.trackEvent("viewer", "link", item.contentsId, item.getTitle(), this.linkUrl, null);
    }
}

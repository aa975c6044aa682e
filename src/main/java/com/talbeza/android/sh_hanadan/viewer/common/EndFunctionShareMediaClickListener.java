/*
 * Handles a choice in the share dialog: positions 0, 1 and 2 send the content to Twitter, Facebook
 * or LINE through ShareUtils, then record a share_read event naming the service. Any other
 * position counts as cancel and is recorded through AnalyticsConfig when the online item for the
 * EndFunction's contentId exists.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.util.ShareUtils;

public class EndFunctionShareMediaClickListener implements DialogInterface.OnClickListener {
    public final EndFunction endFunction;
    public final String shareText;
    public final Bitmap shareImage;
    public final String shareUrl;

    public EndFunctionShareMediaClickListener(final EndFunction endFunction, final String shareText, final Bitmap shareImage, final String shareUrl) {
        this.endFunction = endFunction;
        this.shareText = shareText;
        this.shareImage = shareImage;
        this.shareUrl = shareUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String mec = null;
        switch (which) {
            case 0:
                // Positions 0 and 2 share the text; Facebook gets only the URL and only Twitter
                // gets the image.
                ShareUtils.shareToTwitter(this.endFunction.context, this.shareText, this.shareImage, 7);
                mec = "Twitter";
                break;
            case 1:
                ShareUtils.shareToFacebook(this.endFunction.context, this.shareUrl, 8);
                mec = "Facebook";
                break;
            case 2:
                ShareUtils.shareToLine(this.endFunction.context, this.shareText, 9);
                mec = "LINE";
                break;
            default:
                // The cancel path never sets mec, so the share event below is skipped whether or
                // not the item is found; a missing item returns without any tracking.
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(this.endFunction.contentId);
                if (item != null) {
                    AnalyticsConfig.action.trackEventDetailed("viewer", "read_more_by_share", "cancel", item.getContentsId(), item.getTitle(), null, null);
                    break;
                }
                return;
        }
        if (mec != null) {
            MGAFInAppEventManager.getInstance(this.endFunction.context).trackAppsFlyerEvent("share_read", "share_media", mec);
        }
    }
}

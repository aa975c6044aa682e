/*
 * Handles a choice in the share dialog that SeriesScreenFragment builds, sending the prepared
 * share data through ShareUtils to the service at the chosen row.
 */
package com.talbeza.android.sh_hanadan.series;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.talbeza.android.sh_hanadan.util.ShareUtils;

public class ShareDialogClickListener implements DialogInterface.OnClickListener {
    // 共有処理に使用するContext。
    public final Context context;
    // 共有するテキスト。
    public final String text;
    // 共有する画像。
    public final Bitmap image;
    // 共有するURL。
    public final String url;

    public ShareDialogClickListener(SeriesScreenFragment fragment, Context context, String text, Bitmap image, String url) {
        this.context = context;
        this.text = text;
        // May be null when the header had no bitmap to share.
        this.image = image;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Row indexes follow the order of R.array.default_share_sns: 0 sends text and image to
        // Twitter, 1 only the URL to Facebook, and 2 the text to LINE; other rows do nothing.
        switch(which){
            case 0:
                ShareUtils.shareToTwitter(context, text, image, -1);
                break;
            case 1:
                ShareUtils.shareToFacebook(context, url, -1);
                break;
            case 2:
                ShareUtils.shareToLine(context, text, -1);
                break;
            default:
                break;
        }
    }
}

/*
 * Sends the reader's share content according to the row picked in a share dialog: row 0 passes
 * text and image to shareToTwitter, row 1 passes url to shareToFacebook, row 2 passes text to
 * shareToLine.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.talbeza.android.sh_hanadan.util.ShareUtils;

public class ReaderActivityShareChoiceClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final Bitmap image;
    public final String text;
    public final String url;

    /**
     * The ReaderActivity argument is not stored; only context, text, image and url are kept.
     */
    public ReaderActivityShareChoiceClickListener(ReaderActivity readerActivity, Context context, String text, Bitmap image, String url) {
        this.context = context;
        this.text = text;
        this.image = image;
        this.url = url;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        if (which != 0) {
            if (which != 1) {
                if (which == 2) {
                    ShareUtils.shareToLine(this.context, this.text, -1);
                    return;
                }
                // Any other index, including negative button codes, ends here without sharing.
                return;
            }
            ShareUtils.shareToFacebook(this.context, this.url, -1);
            return;
        }
        ShareUtils.shareToTwitter(this.context, this.text, this.image, -1);
    }
}

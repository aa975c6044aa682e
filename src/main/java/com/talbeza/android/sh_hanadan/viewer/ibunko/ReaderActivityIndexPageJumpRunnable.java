/*
 * When run, moves the book page view to the page at the given reference URI;
 * ReaderActivityIndexAdoptionListener posts it to uiHandler.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.net.Uri;

public class ReaderActivityIndexPageJumpRunnable implements Runnable {
    public final ReaderActivity activity;
    public final Uri uri;

    public ReaderActivityIndexPageJumpRunnable(ReaderActivity readerActivity, Uri uri) {
        this.activity = readerActivity;
        this.uri = uri;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activity.bookPageView.goPageAtReference(this.uri, null);
    }
}

/*
 * Jumps the reader to the index entry the user picks.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.net.Uri;

import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_hanadan.viewer.common.IndexDialog;

public class ReaderActivityIndexAdoptionListener implements IndexDialog.OnDoneIndexAdoptionListener {
    public final ReaderActivity activity;

    public ReaderActivityIndexAdoptionListener(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    @Override // com.talbeza.android.sh_hanadan.viewer.common.IndexDialog.OnDoneIndexAdoptionListener
    public void onIndexAdopted(BookMarkListItem bookMarkListItem) {
        // pageRef holds the navigation URI string that ReaderActivityIndexListCreater stored; it
        // is parsed back into a Uri.
        Uri uri = Uri.parse(bookMarkListItem.pageRef);
        // The jump is posted to uiHandler, so it runs after this callback returns.
        this.activity.uiHandler.post(new ReaderActivityIndexPageJumpRunnable(this.activity, uri));
    }
}

/*
 * Adds a bookmark memo for an EPUB book. It asks a statically held interface for the current Uri,
 * looks up the matching bookmark item and opens the memo editor for that item.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.talbeza.android.sh_hanadan.viewer.common.BookMarkDialog;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;
import com.talbeza.bookreader.ResultCallback;

public class EpubBookMarkDialog extends BookMarkDialog {

    /**
     * Static, and it must be set before addNewBookmark runs, or that call throws
     * NullPointerException.
     */
    public static EpubBookMarkDialogInterface dialogInterface;

    public interface EpubBookMarkDialogInterface extends BookMarkDialogInterface {
        void requestUri(ResultCallback<Uri> result);

        BookMarkListItem findBookmarkItem(String bookUri);
    }

    @Override
    public void addNewBookmark() {
        dialogInterface.requestUri(new ResultCallback() {
            @Override
            public void accept(@Nullable Object o) {
                Uri uri = (Uri) o;
                BookMarkListItem item = dialogInterface.findBookmarkItem(uri.toString());
                if (item == null) {
                    Log.e("PUBLIS", "BookMarkDialog#addBookMarkMemo bookmark is null");
                } else {
                    // The editor opens with the inherited memoIdCounter; a missing item is only
                    // logged.
                    int memoId = memoIdCounter;
                    showEditMemo(item, memoId, true);
                }
            }
        });
    }
}

package com.talbeza.android.sh_hanadan.viewer.ibunko;

import com.talbeza.android.sh_hanadan.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_hanadan.viewer.common.IndexDialog;
import com.talbeza.bookreader.container.EpubNavigationItem;
import com.talbeza.bookreader.container.EpubNavigationList;
import com.talbeza.bookreader.container.EpubPublication;

import java.util.List;

public class ReaderActivityIndexListCreater implements IndexDialog.IndexListCreater {
    public final ReaderActivity activity;

    public ReaderActivityIndexListCreater(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * Fills the index from the first navigation list only. A publication with none leaves the list
     * untouched. Each entry keeps its caption and its URI as a string, which ReaderActivityIndexAdoptionListener
     * parses back.
     */
    @Override // com.talbeza.android.sh_hanadan.viewer.common.IndexDialog.IndexListCreater
    public void populateBookmarks(IndexDialog indexDialog, List<BookMarkListItem> list) {
        // The cast assumes the container holds an EpubPublication. Any other type throws
        // ClassCastException.
        EpubNavigationList[] epubNavigationLists = ((EpubPublication) this.activity.container.getPublication()).getEpubNavigationLists();
        if (epubNavigationLists.length == 0) {
            return;
        }
        EpubNavigationList epubNavigationList = epubNavigationLists[0];
        for (EpubNavigationItem epubNavigationItem : epubNavigationList.getItems()) {
            BookMarkListItem bookMarkListItem = new BookMarkListItem();
            bookMarkListItem.description = epubNavigationItem.getCaption();
            bookMarkListItem.pageRef = epubNavigationItem.getUri().toString();
            list.add(bookMarkListItem);
        }
    }
}

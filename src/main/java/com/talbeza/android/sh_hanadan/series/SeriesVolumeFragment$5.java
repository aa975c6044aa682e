package com.talbeza.android.sh_hanadan.series;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

/**
 * Runs when a server item fetch completes for a viewer start request.
 */
public class SeriesVolumeFragment$5 implements GetItemFromServerListener {
    public final SeriesVolumeFragment fragment;
    public final MGOnlineContentsListItem item;
    public final int startPage;

    public SeriesVolumeFragment$5(SeriesVolumeFragment fragment, MGOnlineContentsListItem item, int startPage) {
        this.fragment = fragment;
        this.item = item;
        this.startPage = startPage;
    }

    @Override
    public void onItemFetched(MGOnlineContentsListItem fetchedItem) {
        SeriesVolumeFragment fragment = this.fragment;
        // itemTask is cleared first, so a new fetch can start on every path.
        fragment.itemTask = null;
        // With no fetched item, the viewer starts on the original item at page 0.
        if (fetchedItem == null) {
            ((SeriesScreenActivity) fragment.getActivity()).startViewer(item, 0);
            return;
        }

        fragment.startViewerIfNecessary2(fetchedItem.getContentsId(), startPage);
    }
}

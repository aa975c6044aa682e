package com.talbeza.android.sh_hanadan.series;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

/**
 * Receives the fetched item for continuing to a viewer. A null item is logged and nothing starts.
 */
public class SeriesEpisodeFragment$4 implements GetItemFromServerListener {
    public final SeriesEpisodeFragment fragment;

    public SeriesEpisodeFragment$4(SeriesEpisodeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemFetched(MGOnlineContentsListItem fetchedItem) {
        if (fetchedItem == null) {
            Log.e("PUBLIS", "SeriesEpisodeFragment::startViewerFromContinuation() item is null.");
            return;
        }

        this.fragment.start(fetchedItem);
    }
}

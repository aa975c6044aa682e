/*
 * Forwards the latest sub-content id from the store lookup to the URI action handler so that
 * content is shown in the store. A null id is ignored and nothing is shown.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.store.StoreUtils;

public class MainActivityLatestContentIdListener implements StoreUtils.RequestCheckLatestSubContentsListener {
    public final MainActivityUriActionHandler actionInterface;

    public MainActivityLatestContentIdListener(MainActivityUriActionHandler actionInterface) {
        this.actionInterface = actionInterface;
    }

    @Override
    public void onLatestContentId(String contentId) {
        if (contentId == null) {
            return;
        }
        actionInterface.showStoreContent(contentId);
    }
}

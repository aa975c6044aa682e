package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.store.StoreUtils;

public class MainActivityLatestContentIdListener implements StoreUtils.RequestCheckLatestSubContentsListener {
    public final MainActivityUriActionHandler this$1;

    public MainActivityLatestContentIdListener(MainActivityUriActionHandler actionInterface) {
        this$1 = actionInterface;
    }

    @Override
    public void onLatestContentId(String contentId) {
        // A null id opens nothing; any other id goes to the content detail screen.
        if (contentId == null) {
            return;
        }
        this$1.showStoreContent(contentId);
    }
}

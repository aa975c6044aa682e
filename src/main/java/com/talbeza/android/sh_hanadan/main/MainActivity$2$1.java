package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.store.StoreUtils;

public class MainActivity$2$1 implements StoreUtils.RequestCheckLatestSubContentsListener {
    public final MainActivity$2 this$1;

    public MainActivity$2$1(MainActivity$2 actionInterface) {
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

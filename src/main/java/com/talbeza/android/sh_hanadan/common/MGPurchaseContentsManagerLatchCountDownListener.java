/*
 * Bridges a preview-loading callback to a CountDownLatch so that a thread waiting on the latch
 * resumes after enough onAllLoaded calls. Each call lowers the count by one, whatever index or
 * item it reports.
 */
package com.talbeza.android.sh_hanadan.common;

import com.talbeza.android.sh_hanadan.store.PreviewRenderer;

import java.util.concurrent.CountDownLatch;

/** latch を 1つ countDown するだけの実装 */
public class MGPurchaseContentsManagerLatchCountDownListener implements PreviewRenderer.PreviewAllLoadedListener {
    public final CountDownLatch latch;

    public MGPurchaseContentsManagerLatchCountDownListener(MGPurchaseContentsManager manager, CountDownLatch latch) {
        super();
        this.latch = latch;
    }

    @Override
    public void onAllLoaded(int drawableIndex, MGOnlineContentsListItem item) {
        // Once the count has reached zero, further calls have no effect, as CountDownLatch
        // defines.
        latch.countDown();
    }
}

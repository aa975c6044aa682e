package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.sync.contents.SyncTargetContents;

/**
 * Chains push and pull. A failed push ends with RESULT_NG_WITH_NETWORK. A successful push runs a
 * full sync with the same listener.
 */
public class ContentsInfoSync$4 implements ContentsInfoSync.ConnectPushResultListener {
    public final ContentsInfoSync sync;
    public final SyncTargetContents.SyncListener listener;

    public ContentsInfoSync$4(ContentsInfoSync sync, SyncTargetContents.SyncListener listener) {
        this.sync = sync;
        this.listener = listener;
    }

    @Override
    public void onPushResult(boolean success, MGConnectionManager.MGResponse response) {
        if (!success) {
            SyncTargetContents.SyncListener listener = this.listener;
            listener.onResult(listener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK, response);
            return;
        }
        sync.sync(this.listener);
    }
}

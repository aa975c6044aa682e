package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.sync.contents.SyncTargetContents;

/**
 * Same as ContentsInfoSync$1: resets the shared auth retry count, then forwards the result with
 * the wrapped listener as caller.
 */
public class ContentsInfoSync$2 implements SyncTargetContents.SyncListener {
    public final ContentsInfoSync sync;
    public final SyncTargetContents.SyncListener listener;

    public ContentsInfoSync$2(ContentsInfoSync sync, SyncTargetContents.SyncListener listener) {
        this.sync = sync;
        this.listener = listener;
    }

    @Override
    public void onResult(SyncTargetContents.SyncListener caller, SyncTargetContents.SyncListener.Result result,
            MGConnectionManager.MGResponse response) {
        sync.authRetryCount = 0;
        SyncTargetContents.SyncListener listener = this.listener;
        listener.onResult(listener, result, response);
    }
}

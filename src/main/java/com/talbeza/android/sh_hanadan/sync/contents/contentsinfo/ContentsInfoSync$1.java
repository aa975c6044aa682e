package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.sync.contents.SyncTargetContents;

/**
 * Resets the shared auth retry count so the next sync starts with a full budget, then forwards the
 * result with the wrapped listener as caller.
 */
public class ContentsInfoSync$1 implements SyncTargetContents.SyncListener {
    public final ContentsInfoSync sync;
    public final SyncTargetContents.SyncListener listener;

    public ContentsInfoSync$1(ContentsInfoSync sync, SyncTargetContents.SyncListener listener) {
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

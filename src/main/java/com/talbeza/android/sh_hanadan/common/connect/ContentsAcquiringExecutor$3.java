package com.talbeza.android.sh_hanadan.common.connect;

import com.talbeza.android.sh_hanadan.common.MGTaskManager;

import java.util.concurrent.FutureTask;

/**
 * Lets the JSON parser poll whether the owning task was cancelled. The executor argument is not
 * stored.
 */
public class ContentsAcquiringExecutor$3 implements MGTaskManager.Cancellable {
    public final FutureTask task;

    public ContentsAcquiringExecutor$3(ContentsAcquiringExecutor executor, FutureTask task) {
        this.task = task;
    }

    @Override
    public boolean isTaskCancelled() {
        return this.task.isCancelled();
    }
}

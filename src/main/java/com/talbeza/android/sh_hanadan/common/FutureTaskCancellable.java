/*
 * Adapts a FutureTask to MGTaskManager.Cancellable, so isTaskCancelled reports whether that
 * FutureTask has been cancelled.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.concurrent.FutureTask;

public class FutureTaskCancellable implements MGTaskManager.Cancellable {
    public final FutureTask<?> task;

    public FutureTaskCancellable(MGPurchaseContentsManager.UpdateDbSubHandler subHandler, FutureTask<?> task) {
        this.task = task;
    }

    @Override
    public boolean isTaskCancelled() {
        return task.isCancelled();
    }
}

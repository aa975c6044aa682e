package com.talbeza.android.sh_hanadan.common;

import java.util.concurrent.FutureTask;

/**
 * Cancel check for a database update run by UpdateDbSubHandler: the update stops once the handler
 * has been cancelled or the task that asked for it has been cancelled.
 */
public class MGPurchaseContentsManagerUpdateDbCancelChecker implements MGTaskManager.Cancellable {
    public final MGPurchaseContentsManager.UpdateDbSubHandler handler;
    public final FutureTask<Void> task;

    public MGPurchaseContentsManagerUpdateDbCancelChecker(MGPurchaseContentsManager.UpdateDbSubHandler handler, FutureTask<Void> task) {
        this.handler = handler;
        this.task = task;
    }

    @Override
    public boolean isTaskCancelled() {
        synchronized (handler) {
            if (handler.cancelled) {
                return true;
            }
        }
        return task.isCancelled();
    }
}

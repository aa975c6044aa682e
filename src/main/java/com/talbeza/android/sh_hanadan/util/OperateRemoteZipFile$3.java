package com.talbeza.android.sh_hanadan.util;

import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.common.MGTaskManager;

/**
 * Lets the unzip loop poll the AsyncTask's cancel flag through MGTaskManager.Cancellable.
 */
public class OperateRemoteZipFile$3 implements MGTaskManager.Cancellable {

    public final AsyncTask task;

    public OperateRemoteZipFile$3 (OperateRemoteZipFile operation, AsyncTask task) {
        this.task = task;
    }

    @Override
    public boolean isTaskCancelled () {
        return this.task.isCancelled();
    }
}

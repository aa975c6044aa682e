package com.talbeza.android.sh_hanadan.viewer.ibunko;

import java.util.concurrent.ThreadFactory;

public class ReaderActivityContentsFetchThreadFactory implements ThreadFactory {
    public final ReaderActivity activity;

    public ReaderActivityContentsFetchThreadFactory(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * The single worker that fetches content files is a low-priority daemon thread, so it never
     * keeps the process alive.
     */
    @Override // java.util.concurrent.ThreadFactory
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ReaderContentsFetch");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}

/*
 * Renders previews for the items of a local list one at a time on a minimum-priority background
 * thread. Each item gets a fresh PreviewRenderer, and the task waits on a latch before moving to
 * the next item. Cancellation is checked between items, not during a wait. Both the cancel and the
 * normal end clear manager.coverLoadTask and notify TASK_END.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.common.MGContentsManager.ContentsListOperationRunner;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType;
import com.talbeza.android.sh_hanadan.store.PreviewRenderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * コンテンツごとにプレビューの描画を順に行うタスク
 */
public class MGPurchaseContentsManagerPreviewRenderTask extends AsyncTask<Void,Void,Void> {
    /** 親クラスのインスタンス */
    public final MGPurchaseContentsManager manager;

    public MGPurchaseContentsManagerPreviewRenderTask(MGPurchaseContentsManager manager) {
        this.manager = manager;
    }

    @Override
    public Void doInBackground(Void... params) {
        // スレッドの優先度を最低にする
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        // リストを1件ずつ処理する
        ArrayList<MGOnlineContentsListItem> list = new ArrayList<MGOnlineContentsListItem>();
        manager.runWithReadLock(new ContentsListOperationRunner() {
            @Override
            public int run(List<MGOnlineContentsListItem> list) {
                return 0;
            }
        });
        Iterator<MGOnlineContentsListItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            if(isCancelled()){
                return null;
            }
            MGOnlineContentsListItem item = iterator.next();
            // 描画の完了を最大300秒待つ
            CountDownLatch latch = new CountDownLatch(1);
            PreviewRenderer renderer = new PreviewRenderer(manager.context, manager.fileManager);
            MGPurchaseContentsManagerLatchCountDownListener listener = new MGPurchaseContentsManagerLatchCountDownListener(manager, latch);
            // The listener, built around the latch, is assigned under the renderer's listener lock
            // before requestPreviews, so it is in place when the request starts.
            synchronized (renderer.listenerLock) {
                renderer.allLoadedListener = listener;
            }
            renderer.requestPreviews(item);
            try {
                // The await result is ignored: after 300 seconds the loop moves on as if the item
                // had finished, and an interrupt is logged and also moves on.
                latch.await(300L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // Leaves a 100 ms gap between items; an interrupted sleep is only logged.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onCancelled() {
        manager.coverLoadTask = null;
        MGPurchaseContentsManager.notifyGetImageTask(manager, GetImageTaskNotificationType.TASK_END);
    }

    @Override
    public void onPostExecute(final Void param) {
        manager.coverLoadTask = null;
        MGPurchaseContentsManager.notifyGetImageTask(manager, GetImageTaskNotificationType.TASK_END);
    }
}

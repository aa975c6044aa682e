package jp.welvimex.android.ramen;

/**
 * Reports a failed size request to the layer's listener on the main thread.
 */
    public class TiledLayer$5$2$1 implements Runnable {
        public final TiledLayer$5$2 task;

        public TiledLayer$5$2$1(TiledLayer$5$2 task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.request.layer.listener.onTileError(task.request.key2, task.error);
        }
    }

package jp.welvimex.android.ramen;

    public class TiledLayer$5$1$1 implements Runnable {
        public final TiledLayer$5$1 task;
        public TiledLayer$5$1$1(TiledLayer$5$1 task) {
            this.task = task;
        }
        @Override
        public void run() {
            if (task.request.isCancelled()) {
                return;
            }
            task.request.layer.key = task.request.key2;
            task.request.layer.contentSize = task.size;
            task.request.layer.listener.onSizeLoaded(task.request.layer.key, task.request.layer.contentSize);
            task.request.layer.ready = true;

        }
    }

package jp.welvimex.android.ramen;

    public class TiledLayer$6$2$1 implements Runnable {
        public final TiledLayer$6$2 task;
        public TiledLayer$6$2$1(TiledLayer$6$2 task) {
            this.task = task;
        }
        @Override
        public void run() {
            task.request.layer.listener.onTileError(task.request.tileInfo.path, task.error);
        }
    }

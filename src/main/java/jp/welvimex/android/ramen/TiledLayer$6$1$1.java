package jp.welvimex.android.ramen;

    public class TiledLayer$6$1$1 implements Runnable {
        public final TiledLayer$6$1 task;
        public TiledLayer$6$1$1(TiledLayer$6$1 task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.request.layer.listener.onTileLoaded(task.request.tileInfo.path, task.request.tileInfo.imageRect, task.request.tileInfo.flipped);
        }
    }

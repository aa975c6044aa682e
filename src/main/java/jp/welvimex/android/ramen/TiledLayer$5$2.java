package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

    public class TiledLayer$5$2 implements GlRunnable {
        public final TiledLayer$5 request;
        public final Throwable error;
        public TiledLayer$5$2(TiledLayer$5 request, Throwable error) {
            this.request = request;
            this.error = error;
        }
        @Override
        public void run(@NonNull GL10 gl) {
            if (!request.isCancelled()) {
                request.layer.loadState = TiledLayer.TileLoadState.PREPARING_SIZE_FAILED;
            }

            request.layer.handler.post(new TiledLayer$5$2$1(this));
        }
    }

package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

    public class TiledLayer$6$2 implements GlRunnable {
        public final TiledLayer$6 request;
        public final Throwable error;
        public TiledLayer$6$2(TiledLayer$6 request, Throwable error) {
            this.request = request;
            this.error = error;
        }

        @Override
        public void run(@NonNull GL10 gl) {
            if (!request.isCancelled()) {
                request.layer.requests.remove(request.tileInfo);
                if (request.tileInfo.flipped) {
                    request.layer.loadState = TiledLayer.TileLoadState.PREPARING_BASE_TILE_FAILED;
                }
            }
            request.layer.handler.post(new TiledLayer$6$2$1(this));

        }
    }

package jp.welvimex.android.ramen;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

    public class TiledLayer$6$1 implements GlRunnable {
        public final TiledLayer$6 request;
        public final TileRequest.OnBitmapReleaseListener listener;
        public final Bitmap bitmap;
        public TiledLayer$6$1(TiledLayer$6 request, TileRequest.OnBitmapReleaseListener listener, Bitmap bitmap) {
            this.request = request;
            this.listener = listener;
            this.bitmap = bitmap;
        }
        @Override
        public void run(@NonNull GL10 gl) {

            // キャンセル済みならビットマップだけ解放する.
            if (request.isCancelled()) {
                listener.onRelease();
                return;
            }

            Ramen.loadTexture(gl, request.textureIds, request.textureIndex, bitmap);
            // free temporary bitmap request of TileLoader
            listener.onRelease();
            request.layer.requests.remove(request.tileInfo);
            if (request.tileInfo.flipped) {
                request.layer.loadState = TiledLayer.TileLoadState.RUNNING;
            }
            request.layer.handler.post(new TiledLayer$6$1$1(this));

        }
    }

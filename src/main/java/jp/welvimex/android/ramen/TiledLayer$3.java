package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

    public class TiledLayer$3 implements GlRunnable {
        public final TiledLayer layer;
        public final SizeRequest request;
        public TiledLayer$3(TiledLayer tiledLayer, SizeRequest request) { this.layer = tiledLayer; this.request = request; }


        @Override
        public void run(@NonNull GL10 gl) {
            layer.loadState = TiledLayer.TileLoadState.PREPARING_SIZE;

            // 以前の画像のテクスチャをリリース
            TiledLayer.releaseTextures(layer, gl, true);

            layer.loader.sizeQueue.add(request);
        }
    }

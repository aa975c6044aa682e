package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

    public class TiledLayer$1 implements GlRunnable {
        public final TiledLayer layer;

        public TiledLayer$1(TiledLayer tiledLayer) { this.layer = tiledLayer; }

        @Override
        public void run(@NonNull GL10 gl) {
            layer.loadState = TiledLayer.TileLoadState.CLEARED;
            TiledLayer.releaseTextures(layer, gl, true);
        }
    }

package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

    public class TiledLayer$2 implements GlRunnable {
        public final TiledLayer layer;
        public TiledLayer$2(TiledLayer tiledLayer) { this.layer = tiledLayer; }

        @Override
        public void run(@NonNull GL10 gl) {
            // 内部クリア
            if (layer.loadState == TiledLayer.TileLoadState.RUNNING && layer.baseTile != null) {
                layer.loadState = TiledLayer.TileLoadState.PREPARING_BASE_TILE;
            }
            TiledLayer.releaseTextures(layer, gl, false);
        }
    }

package jp.welvimex.android.ramen;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

    public class TiledLayer$6 extends TileRequest {
        public final TiledLayer layer;
        public final int[] textureIds;
        public final int textureIndex;
        public final TileInfo tileInfo;
        public TiledLayer$6(TiledLayer layer, int priority, long id, final TileInfo info, int[] textureIds, int textureIndex, TileInfo finalInfo) {
            super(priority, id, info);
            this.layer = layer;
            this.textureIds = textureIds;
            this.textureIndex = textureIndex;
            this.tileInfo = finalInfo;
        }

        @Override
        public void onBitmapLoaded(@NonNull final Bitmap bitmap, @NonNull final TileRequest.OnBitmapReleaseListener releaser) {
            // GLスレッドへテクスチャ展開を指示する
            layer.glHandler.post(new TiledLayer$6$1(this, releaser, bitmap));
        }

        @Override
        public void onError(@NonNull final Throwable e) {

            layer.glHandler.post(new TiledLayer$6$2(this, e));
        }
    }

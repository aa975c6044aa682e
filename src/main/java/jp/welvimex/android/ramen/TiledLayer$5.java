package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

    public class TiledLayer$5 extends SizeRequest {
        public final TiledLayer layer;
        public final TileSize tileSize;
        public final String key2;
        public final TileSize textureTileSize;
        public TiledLayer$5(TiledLayer layer, String key, TileSize tileSize, String key2, TileSize textureTileSize) {
            super(key);
            this.layer = layer;
            this.tileSize = tileSize; // ベースタイルのサイズ
            this.key2 = key2;
            this.textureTileSize = textureTileSize; // タイル分割のサイズ
        }

        @Override
        public void onSizeLoaded(@NonNull final Size size) {
            // GLスレッドでタイルの準備をする.
            layer.glHandler.post(new TiledLayer$5$1(this, size));
        }

        @Override
        public void onError(@NonNull final Throwable error) { // 画像のサイズ取れなかった
            layer.glHandler.post(new TiledLayer$5$2(this, error));
        }
    }

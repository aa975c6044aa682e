package jp.welvimex.android.ramen;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

    public class TiledLayer$5$1 implements GlRunnable {
        public final TiledLayer$5 request;
        public final Size size;

        public TiledLayer$5$1(TiledLayer$5 request, Size size) {
            this.request = request;
            this.size = size;
        }

        @Override
        public void run(@NonNull GL10 gl) {
            if (request.isCancelled()) {
                return;
            }

            if (request.tileSize != null) {
                // baseTileをロードする.
                final int pixelSize = request.tileSize.pixelSize;
                final Rect imageRect = new Rect(0, 0, size.width, size.height);
                final Rect textureSize = Calculator.fitInside(size.width, size.height, pixelSize, pixelSize);
                request.layer.baseTile = new TileInfo(request.key2, pixelSize,
                        imageRect, // 画像内の切り出し位置
                        textureSize, // テクスチャのサイズ
                        imageRect,
                        textureSize,
                        true);
                // 必ずQueueにリクエストが積まれる
                TiledLayer.requestBaseTile(request.layer);
            }
            else {
                request.layer.loadState = TiledLayer.TileLoadState.RUNNING;
            }

            if (request.textureTileSize != null) {
                for (int i = 0; i < request.layer.levels.length; ++i) {
                    request.layer.levels[i] = new TiledTextures(request.key2, size, request.textureTileSize.pixelSize, (int) Math.pow(2, i));
                }
            }

            request.layer.handler.post(new TiledLayer$5$1$1(this));

        }
    }

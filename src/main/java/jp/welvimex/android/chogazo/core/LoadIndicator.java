/*
 * Animated loading indicator: packs 1 to 16 frame bitmaps into a square atlas texture as a grid of
 * 1, 2x2 or 4x4 cells and records where each frame sits. draw chooses the frame at frameIndex
 * divided by speed and centres it in the visible area. frameIndex is public and is not advanced
 * here; it must stay below frames.length times speed.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;

//アトラステクスチャー
public class LoadIndicator extends BitmapTexture {

    public final DrawRect[] frames;
    /**
     * Number of frameIndex steps that each frame is shown for, from 1 to 10.
     */
    public final int speed;
    public int frameIndex;

    //コンストラクタ
    public LoadIndicator(@NonNull Bitmap[] bitmaps, int speed) {
        super(createAtlasBitmap(bitmaps));

        if (speed < 1 || speed > 10) {
            throw new IllegalArgumentException("speed=" + speed);
        }

        this.speed = speed;
        this.frames = new DrawRect[bitmaps.length];

        // Cell size is the atlas side divided by the number of columns: one column for a single
        // frame, two for 2 to 4, four for 5 to 16. This matches the multiplier in
        // createAtlasBitmap.
        int sy = getBitmapWidth();

        if (bitmaps.length >= 5) {
            sy /= 4;
        } else if (bitmaps.length >= 2) {
            sy /= 2;
        }

        Canvas canvas = createCanvas();
        Paint paint = new Paint();

        // Fills row by row. Example: three 100px frames give a 256 atlas with 128 cells, placed at
        // (0,0), (128,0) and (0,128).
        for (int y = 0, i = 0; i < bitmaps.length; y += sy) {
            for (int x = 0; i < bitmaps.length && x < getBitmapWidth(); i++, x += sy) {
                final int width = bitmaps[i].getWidth();
                final int height = bitmaps[i].getHeight();
                final Rect sourceRect = new Rect(0, 0, width, height);
                final Rect destinationRect = new Rect(x, y, width + x, height + y);
                canvas.drawBitmap(bitmaps[i], sourceRect, destinationRect, paint);
                // sourceRect is the frame's own size at the origin; destinationRect is where the
                // frame sits in the atlas.
                this.frames[i] = new DrawRect(sourceRect, destinationRect);
            }
        }
    }

    //全フレームを並べるテクスチャー用ビットマップを生成
    private static android.graphics.Bitmap createAtlasBitmap(Bitmap[] bitmaps) {
        // Allows 1 to 16 frames, the most a 4x4 grid holds.
        if (bitmaps.length < 1 || bitmaps.length > 16) {
            throw new IllegalArgumentException("bitmaps.length=" + bitmaps.length);
        }

        int sideLength_ = 64;

        for (final Bitmap bitmap : bitmaps) {
            if (bitmap == null) {
                throw new IllegalArgumentException("bitmap=null");
            } else {
                final int sideLength = Math.max(bitmap.getWidth(), bitmap.getHeight());
                if (sideLength > sideLength_) {
                    sideLength_ = sideLength;
                }
            }
        }

        // Rounds the largest frame side up to 64, 128 or 256 and rejects anything larger.
        if (sideLength_ > 64) {
            if (sideLength_ <= 128) {
                sideLength_ = 128;
            } else if (sideLength_ <= 256) {
                sideLength_ = 256;
            } else {
                throw new IllegalArgumentException();
            }
        }

        // Makes room for the grid: x1 for one frame, x2 for 2 to 4, x4 for 5 to 16. Example: six
        // 100px frames give 128 x 4 = 512.
        if (bitmaps.length < 2) {
            // pass
        } else if (bitmaps.length < 5) {
            sideLength_ *= 2;
        } else {
            sideLength_ *= 4;
        }

        return android.graphics.Bitmap.createBitmap(sideLength_, sideLength_, android.graphics.Bitmap.Config.ARGB_8888);
    }

    // 表示処理
    public boolean draw(@NonNull GL10 gl, @Nullable Size scene, float visibleX, float visibleY, float visibleWidth, float visibleHeight) {
        // Draws nothing and returns false with no scene, an empty area or a texture id of 0.
        if (scene == null || visibleWidth <= 0.f || visibleHeight <= 0.f || getTextureId() == 0) {
            return false;
        }

        // Example: speed 3 and frameIndex 7 select frame 2.
        DrawRect rect = frames[frameIndex / speed];
        // Centres the frame by its own size. Example: visibleX 0, width 200 and a 64-wide frame
        // give x 68.
        visibleX = visibleX + visibleWidth / 2.f - rect.sourceRect.width() / 2.f;
        visibleY = visibleY + visibleHeight / 2.f - rect.sourceRect.height() / 2.f;

        return Ramen.drawTextureWithRects(gl, getTextureId(), getBitmapWidth(), scene, rect.sourceRect, rect.destinationRect, visibleX, visibleY, 1.f);
    }


    //フレームの転送元と転送先の矩形
    public class DrawRect {
        public final Rect sourceRect;
        public final Rect destinationRect;

        public DrawRect(@NonNull Rect sourceRect, @NonNull Rect destinationRect) {
            this.sourceRect = sourceRect;
            this.destinationRect = destinationRect;
        }
    }
}

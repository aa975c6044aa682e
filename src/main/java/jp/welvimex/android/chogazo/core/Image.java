/*
 * Copies a bitmap into the top-left corner of a square texture whose side is a power of two (64 to
 * 2048) and hands that texture to BitmapTexture. It then runs Ramen.extendEdges on the copied
 * area. sourceRect and size keep the original dimensions so that draw can map display areas onto
 * just the image part of the texture.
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

//画像テクスチャー
public class Image extends BitmapTexture {

    public final Rect sourceRect;
    public final Size size;

    //コンストラクタ
    public Image(@NonNull android.graphics.Bitmap bitmap) {
        // The square texture has to exist before super can be called, so the public constructor
        // builds it and passes both bitmaps on.
        this(bitmap, createSquareBitmap(bitmap));
    }

    private Image(@NonNull Bitmap bitmap, @NonNull Bitmap texture) {
        super(texture);

        Canvas canvas = createCanvas();

        sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        size = new Size(bitmap.getWidth(), bitmap.getHeight());

        // Copies at the origin with the same source and destination rectangles, so no scaling
        // takes place.
        canvas.drawBitmap(bitmap, sourceRect, sourceRect, new Paint());

        // Runs after the copy so that it works on the drawn pixels.
        Ramen.extendEdges(texture, sourceRect);

    }

    //画像が収まる2のべき乗サイズの正方形ビットマップを生成
    private static android.graphics.Bitmap createSquareBitmap(android.graphics.Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap=null");
        }

        int maxLength = Math.max(bitmap.getWidth(), bitmap.getHeight());

        // Any side above 2048 is rejected.
        if (maxLength > 2048) {
            throw new IllegalArgumentException("bitmap(width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight() + ")");
        }

        int sideLength;
        // Doubles from 64 until the side fits. Example: 300x200 goes 64, 128, 256, 512 and gives
        // 512.
        for (sideLength = 64; sideLength < maxLength; sideLength *= 2) ;

        return android.graphics.Bitmap.createBitmap(sideLength, sideLength, android.graphics.Bitmap.Config.ARGB_8888);
    }

    //描画テクスチャー処理
    public boolean draw(@NonNull GL10 gl, @Nullable Size displaySize, @NonNull Rect drawArea, float displayX, float displayY, float drawWidth) {
        final int textureId = getTextureId();
        // The texture is square, so its width is its size.
        final int textureSize = getBitmapWidth();
        // Returns false without drawing when displaySize is null.
        return displaySize != null && Ramen.drawTextureWithRects(gl, textureId, textureSize, displaySize, drawArea, sourceRect, displayX, displayY, drawWidth);
    }
}

/*
 * Static OpenGL ES 1.0 helpers for tiled image drawing. They hold the unit quad's vertices and
 * texture coordinates, and prepare tile bitmaps before upload. They load and delete textures, and
 * draw a pixel-space region of a texture at a scaled, offset screen position. drawTexture sets the
 * texture matrix to select the source region, then drawQuad sets the modelview matrix to map
 * pixels into the -1..1 viewport space.
 */
package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLUtils;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 描画用ユーティリティ。
 */
public class Ramen {
    /**
     * ４頂点。
     */
    public static final float[] QUAD_VERTICES = {
            -0.5f, 0.5f, 0.0f, 0, 0, // 左上
            -0.5f, -0.5f, 0.0f, 0, 1, // 左下
            0.5f, 0.5f, 0.0f, 1, 0, // 右上
            0.5f, -0.5f, 0.0f, 1, 1, // 右下
    };

    /**
     * Bitmapがタイル矩形より大きい場合に、タイル矩形の右端・下端のピクセルの色を1ピクセル外側へ延長する。
     */
    public static void extendEdges(@NonNull Bitmap bitmap, @NonNull Rect tileRect) {
        // A flag is true only when the bitmap has spare pixels beyond the tile on that axis. For
        // example, a 255x256 tile in a 256x256 bitmap sets only scaledPlusX.
        boolean scaledPlusX = tileRect.width() < bitmap.getWidth();
        boolean scaledPlusY = tileRect.height() < bitmap.getHeight();
        if (!scaledPlusX && !scaledPlusY) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        if (scaledPlusX) {
            // The last column, right-1, is copied into the column just beyond the tile. With
            // linear filtering, a sample at the tile edge then blends with a copy of the edge
            // color. The source and destination columns are next to each other and do not overlap.
            Rect src = new Rect(tileRect.right - 1, tileRect.top, tileRect.right, tileRect.bottom);
            Rect dst = new Rect(tileRect.right, tileRect.top, tileRect.right + 1, tileRect.bottom);
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
        if (scaledPlusY) {
            Rect src = new Rect(tileRect.left, tileRect.bottom - 1, tileRect.right, tileRect.bottom);
            Rect dst = new Rect(tileRect.left, tileRect.bottom, tileRect.right, tileRect.bottom + 1);
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
        // The corner pixel beyond both edges is copied separately, because the column and row
        // copies each cover only the tile's own height or width.
        if (scaledPlusX && scaledPlusY) {
            Rect src = new Rect(tileRect.right - 1, tileRect.bottom - 1, tileRect.right, tileRect.bottom);
            Rect dst = new Rect(tileRect.right, tileRect.bottom, tileRect.right + 1, tileRect.bottom + 1);
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }

    /**
     * テクスチャを複数破棄。
     */
    public static void deleteTextures(@NonNull GL10 gl, int count, @NonNull int[] textures, int offset) {
        // Covers indices from offset to offset+count-1. Zero entries are skipped, and deleted
        // entries are set to 0. A second call therefore deletes nothing again, and drawTexture
        // treats those slots as empty.
        for (int i = offset, size = count + offset; i < size; i++) {
            if (textures[i] != 0) {
                gl.glDeleteTextures(1, textures, i);
                textures[i] = 0;
            }
        }
    }

    /**
     * 全てのテクスチャを破棄。
     */
    public static void deleteAllTextures(@NonNull GL10 gl, @NonNull int[] textures) {
        deleteTextures(gl, textures.length, textures, 0);
    }

    /**
     * テクスチャ描画。
     * テクスチャが0の場合や描画先が画面外の場合は何もせずにfalseを返す。
     * @return 描画したかどうか。
     */
    public static boolean drawTexture(
            @NonNull GL10 gl, int texture, int textureSize, @NonNull Size viewport,
            float vertLeft, float vertTop, float vertRight, float vertBottom,
            float texLeft, float texTop, float texRight, float texBottom,
            float offsetX, float offsetY, float scale)
    {
        // A texture name of 0 marks an empty slot, which is what deleteTextures leaves behind.
        if (texture == 0) {
            return false;
        }
        // Vertex coordinates are scaled and then shifted into screen pixels. For example, vertLeft
        // 100 with scale 0.5 and offsetX 10 gives left 60.
        float left = vertLeft * scale + offsetX;
        float top = vertTop * scale + offsetY;
        float right = vertRight * scale + offsetX;
        float bottom = vertBottom * scale + offsetY;
        // A quad with right exactly 0 or bottom exactly 0 still passes this test and is drawn.
        if (left >= viewport.width || right < 0.0f || top >= viewport.height || bottom < 0.0f) {
            // 画面外なので描画しない
            return false;
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        final float texSizeFloat = textureSize;
        // The texture matrix maps the quad's 0..1 texture coordinates onto texRect inside a
        // textureSize-square texture. For example, texRect 0..128 of a 256 texture gives translate
        // 0 and scale 0.5.
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glTranslatef(texLeft / texSizeFloat, texTop / texSizeFloat, 0.0f);
        gl.glScalef((texRight - texLeft) / texSizeFloat, (texBottom - texTop) / texSizeFloat, 1.0f);
        // The matrix mode must return to modelview before drawQuad. Otherwise drawQuad's
        // glLoadIdentity would reset the texture matrix that was just set.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        float w = (vertRight - vertLeft) * scale;
        float h = (vertBottom - vertTop) * scale;
        drawQuad(gl, viewport, left, top, w, h);
        return true;
    }

    /**
     * テクスチャ描画。
     * @see Ramen#drawQuad(GL10, Size, float, float, float, float)
     * @see Ramen#drawTexture(GL10, int, int, Size, float, float, float, float, float, float, float, float, float, float, float)
     */
    public static boolean drawTextureWithRects(
            @NonNull GL10 gl, int texture, int textureSize, @NonNull Size viewport,
            @NonNull Rect vertRect, @NonNull Rect texRect,
            float offsetX, float offsetY, float scale)
    {
        return drawTexture(gl, texture, textureSize, viewport,
                vertRect.left, vertRect.top, vertRect.right, vertRect.bottom,
                texRect.left, texRect.top, texRect.right, texRect.bottom,
                offsetX, offsetY, scale);
    }

    /**
     * テクスチャ描画。
     * @see Ramen#drawQuad(GL10, Size, float, float, float, float)
     * @see Ramen#drawTexture(GL10, int, int, Size, float, float, float, float, float, float, float, float, float, float, float)
     */
    public static boolean drawTextureWithRectFs(
            @NonNull GL10 gl, int texture, int textureSize, @NonNull Size viewport,
            @NonNull RectF vertRect, @NonNull RectF texRect,
            float offsetX, float offsetY, float scale)
    {
        return drawTexture(gl, texture, textureSize, viewport,
                vertRect.left, vertRect.top, vertRect.right, vertRect.bottom,
                texRect.left, texRect.top, texRect.right, texRect.bottom,
                offsetX, offsetY, scale);
    }

    /**
     * テクスチャ描画の為に四角形を描画。
     * @see GL10#glLoadIdentity
     * @see GL10#glTranslatef(float, float, float)
     * @see GL10#glScalef(float, float, float)
     */
    public static void drawQuad(@NonNull GL10 gl, @NonNull Size viewport, float left, float top, float w, float h) {
        // Sizes below one pixel are raised to one, so a heavily zoomed-out tile still covers a
        // pixel.
        if (w < 1) {
            w = 1;
        }
        if (h < 1) {
            h = 1;
        }
        // Pixel sizes are converted to viewport space, where the viewport is 2 units wide. For
        // example, w 250 in a 1000-wide viewport gives 0.5.
        float glViewWidth = w / viewport.width * 2;
        float glViewHeight = h / viewport.height * 2;
        // The identity reset stops transforms from earlier quads from accumulating. The translate
        // then centers the quad: x is -1 + halfWidth + left in viewport units, and y is flipped
        // because the top of the screen is +1. For example, left 0 and w 250 of 1000 puts the
        // center x at -0.75.
        gl.glLoadIdentity();
        // ビューポートを -1.0 ~ 1.0 の範囲で translate/scale する
        gl.glTranslatef(-1 + glViewWidth / 2 + left / viewport.width * 2,
                1 - glViewHeight / 2 - top / viewport.height * 2, 0);
        gl.glScalef(glViewWidth, glViewHeight, 1.0f); // 頂点は 1.0 x 1.0 の範囲で定義してある
        // QUAD_VERTICES lists the corners in the order top-left, bottom-left, top-right,
        // bottom-right, which forms two triangles as a triangle strip.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * OpenGLのテクスチャをロードする。
     * @param index texturesにテクスチャを読み込むオフセット。
     */
    public static void loadTexture(@NonNull GL10 gl, @NonNull int[] textures, int index, @NonNull Bitmap bitmap) {
        // One texture name is generated into textures[index]. The bitmap is uploaded as mip level
        // 0, with linear filtering for both minification and magnification.
        gl.glGenTextures(1, textures, index);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[index]);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // テクスチャ座標を端でクランプする（33071 = GL_CLAMP_TO_EDGE）。
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, 33071f);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, 33071f);
    }

    /**
     * OpenGLの頂点バッファを生成。
     */
    public static FloatBuffer createFloatBuffer(float[] values) {
        // A direct buffer in native byte order lets GL read the floats from native memory. The
        // position is reset to 0 after put so that reads start at the first value.
        ByteBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES);
        buffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = buffer.asFloatBuffer();
        floatBuffer.put(values);
        floatBuffer.position(0);
        return floatBuffer;
    }
}

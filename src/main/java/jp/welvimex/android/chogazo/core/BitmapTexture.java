package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;

/**
 * Container for a {@link Bitmap} and its {@link #textureIds}.
 */
public abstract class BitmapTexture
{
    /**
     * Bitmap backing the texture.
     */
    public final Bitmap bitmap;

    /**
     * Texture ID holder, 0 until the texture is loaded.
     */
    public final int[] textureIds = new int[1];

    /**
     * @param bitmap Bitmap object applied to textureIds.
     */
    public BitmapTexture(@NonNull Bitmap bitmap)
    {
        // The bitmap is held by reference. Drawing through createCanvas changes the pixels later
        // texture loads upload.
        this.bitmap = bitmap;
    }

    /**
     * Loads textures for the given items that are not loaded yet.
     *
     * @param gl GL10 to load textures with.
     * @param textures Items to load; null items are skipped.
     */
    public static void loadTextures(@NonNull GL10 gl, @NonNull BitmapTexture ...textures)
    {
        for (BitmapTexture texture : textures) {
            // A texture ID of 0 means not loaded. Items with a nonzero ID are skipped, so a bitmap
            // redrawn after loading is not uploaded again here.
            if (texture != null && texture.getTextureId() == 0) {
                Ramen.loadTexture(gl, texture.textureIds, 0, texture.bitmap);
            }
        }
    }

    /**
     * {@link Canvas} object for drawing.
     */
    @NonNull
    public Canvas createCanvas()
    {
        return new Canvas(bitmap);
    }

    /**
     * Used for drawing on GL.
     */
    public int getTextureId()
    {
        return textureIds[0];
    }

    /**
     * Width getter.
     */
    public int getBitmapWidth()
    {
        return bitmap.getWidth();
    }
}

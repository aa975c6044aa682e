/*
 * A contract for a texture surface: its width and height as floats, a list of rectangles, and a
 * notification when the texture changes.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.List;

public interface TextureContext {
    float getHeight();

    void onTextureChanged();

    float getWidth();

    @NonNull
    List<Rect> getRects();
}

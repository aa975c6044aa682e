/*
 * Draws a vertical divider centred on centerX that runs the scene height times zoom: an opaque
 * black strip with a fading shadow strip on each side, coloured through per-vertex RGBA arrays.
 * The strip and fade widths come from dip constants times screen density, scale and zoom, halved,
 * then clamped so that strip plus one fade fit inside half the gutter width.
 */
package jp.welvimex.android.chogazo.core;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.util.Gl;
import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;

public class Gutter {

    /**
     * Widths in dip; drawGutter halves them, and the strip spans twice edgeWidth.
     */
    private static final float EDGE_WIDTH_DIP = 2.f;
    private static final float FADE_WIDTH_DIP = 10.f;

    public final float density;
    public final float scale;

    /**
     * Per-vertex black RGBA: alpha 0 on the first two vertices and 0.5 on the last two, so the
     * fade direction depends on the vertex order of Ramen.drawQuad.
     */
    public static final FloatBuffer fadeStartColors = Ramen.createFloatBuffer(new float[]{
            0.f, 0.f, 0.f, 0.f,
            0.f, 0.f, 0.f, 0.f,
            0.f, 0.f, 0.f, .5f,
            0.f, 0.f, 0.f, .5f,
    });

    /**
     * The mirror of fadeStartColors, used for the fade on the right side.
     */
    public static final FloatBuffer fadeEndColors = Ramen.createFloatBuffer(new float[]{
            0.f, 0.f, 0.f, .5f,
            0.f, 0.f, 0.f, .5f,
            0.f, 0.f, 0.f, 0.f,
            0.f, 0.f, 0.f, 0.f,
    });

    public Gutter(@NonNull Context context, float scale) {
        if (scale <= 0.f) {
            throw new IllegalArgumentException();
        }

        this.density = context.getResources().getDisplayMetrics().density;
        this.scale = scale;
    }

    public void drawGutter(@NonNull GL10 gl, @Nullable Size scene, float centerX, float top, float zoom, float gutterWidth) {
        // Does nothing when there is no scene or the gutter has no positive width.
        if (scene == null || gutterWidth <= 0.f) {
            return;
        }

        final float height = scene.height * zoom;

        // Example: density 2, scale 1, zoom 1 gives edgeWidth 2 (a 4-wide strip) and fadeWidth 10.
        // With gutterWidth 20 the half is 10, so fadeWidth is clamped to 8.
        float edgeWidth = density * EDGE_WIDTH_DIP * scale * zoom / 2.f;
        float fadeWidth = density * FADE_WIDTH_DIP * scale * zoom / 2.f;

        final float halfWidth = gutterWidth / 2.f;

        if (edgeWidth > halfWidth) {
            edgeWidth = halfWidth;
        }

        if (edgeWidth + fadeWidth > halfWidth) {
            fadeWidth = halfWidth - edgeWidth;
        }

        // Unbinds any texture so that the quads are drawn in plain colour.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        Gl.setColor(gl, Color.BLACK);

        final float leftEdge = centerX - edgeWidth;

        Ramen.drawQuad(gl, scene, leftEdge, top, edgeWidth * 2.f, height);

        // fadeWidth is 0 when the strip fills the whole half width, and then no fade is drawn.
        if (fadeWidth > 0.f) {
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

            gl.glColorPointer(4, GL10.GL_FLOAT, 0, fadeStartColors); // 左fade
            Ramen.drawQuad(gl, scene, leftEdge - fadeWidth, top, fadeWidth, height);

            gl.glColorPointer(4, GL10.GL_FLOAT, 0, fadeEndColors); // 右fade
            Ramen.drawQuad(gl, scene, centerX + edgeWidth, top, fadeWidth, height);

            // Turned off again so that later draws do not pick up the fade colours.
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
    }
}

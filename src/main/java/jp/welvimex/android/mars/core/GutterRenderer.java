/*
 * Draws the edges and soft shadows along the centre of each page rectangle from one shared quad.
 * buildQuad fills a four-vertex array of width × height with a horizontal gradient, and drawQuad
 * translates and scales that quad to any rectangle, so drawGutters can place edge and shadow
 * strips, mirroring the right-hand shadow with a negative width. The owner sets graphicsContext,
 * vertexArray and the size before drawing.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Color;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GutterRenderer {
    
    public @Nullable GraphicsContext graphicsContext;
    
    public int width;
    
    public int height;
    
    public @Nullable VertexArray vertexArray;
    
    /**
     * Does nothing until a vertex array and a nonzero size are set; the owner calls it again after
     * either changes.
     */
    public final void buildQuad() {
        
        if (this.vertexArray == null || this.width == 0 || this.height == 0) {
            
            return;
        }
        
        // The gradient runs from transparent at x = 0 to half-opaque black at x = width, with
        // every vertex at z = 1.
        int innerColor = Color.argb(128, 0, 0, 0);
        int outerColor = Color.argb(0, 0, 0, 0);
        this.vertexArray.moveTo(0);
        this.vertexArray.setPosition(0, 0, 1);
        this.vertexArray.setColor(outerColor);
        this.vertexArray.moveTo(1);
        this.vertexArray.setPosition(0, this.height, 1);
        this.vertexArray.setColor(outerColor);
        this.vertexArray.moveTo(2);
        this.vertexArray.setPosition(this.width, 0, 1);
        this.vertexArray.setColor(innerColor);
        this.vertexArray.moveTo(3);
        this.vertexArray.setPosition(this.width, this.height, 1);
        this.vertexArray.setColor(innerColor);
        this.vertexArray.upload();
    }
    
    /**
     * Scales the width × height quad to the requested size and moves it to (left, top): with width
     * 1080, a 20-wide strip uses an x scale of 20 / 1080. A negative width mirrors the quad and
     * flips its gradient.
     */
    public final void drawQuad(float left, float top, float width, float height) {
        
        if (this.graphicsContext == null) {
            
            return;
        }
        
        this.graphicsContext.resetState();
        this.graphicsContext.translate(left, top, 0.0f);
        this.graphicsContext.scale(width / this.width, height / this.height, 1.0f);
        this.graphicsContext.drawPrimitives(PrimitiveType.TRIANGLE_STRIP, 0, 4);
    }
    
    public final void drawGutters(
        @NonNull Rect frontRect, float textureHeight, float textureWidth,
        boolean drawLeft, boolean drawRight) {
        
        if (this.graphicsContext == null || this.vertexArray == null) {
            
            return;
        }
        
        if (!drawLeft && !drawRight) {
            
            return;
        }
        
        this.vertexArray.bind();
        
        // gutterWidth works out to textureWidth·textureHeight and maxShadowWidth to five times
        // that; below, the two are limited to half the view width together.
        float gutterWidth = 2 * textureWidth * textureHeight / 2;
        float maxShadowWidth = 10 * textureWidth * textureHeight / 2;
        float maxGutterWidth = this.width / 2.0f;
        
        if (gutterWidth > maxGutterWidth) {
            
            gutterWidth = maxGutterWidth;
        }
        
        float shadowWidth;
        
        // Gutter and shadow together fit in half the view: with width 1080, a gutter of 500 leaves
        // a shadow of at most 40, and a gutter clamped to 540 leaves none.
        if (gutterWidth + maxShadowWidth > maxGutterWidth) {
            
            shadowWidth = maxGutterWidth - gutterWidth;
            
        } else {
            
            shadowWidth = maxShadowWidth;
        }
        
        // Draw page edges
        float centerX = frontRect.centerX();
        float top = frontRect.top;
        float height = frontRect.height();
        this.graphicsContext.enableBlend();
        this.graphicsContext.setTexture(-1);
        this.graphicsContext.setColor(Color.BLACK);
        this.graphicsContext.setBlendEnabled(false);
        if (drawLeft) {
            
            this.drawQuad(centerX - gutterWidth, top, gutterWidth, height);
        }
        
        if (drawRight) {
            
            this.drawQuad(centerX, top, gutterWidth, height);
        }
        
        // Draw page shadow
        if (shadowWidth > 0) {
            
            this.graphicsContext.setColor(0);
            this.graphicsContext.setBlendEnabled(true);
            if (drawLeft) {
                
                this.drawQuad(centerX - gutterWidth - shadowWidth, top, shadowWidth, height);
            }
            
            if (drawRight) {
                
                // The negative width mirrors the quad, so this strip spans centerX + gutterWidth
                // to centerX + gutterWidth + shadowWidth with its dark side against the gutter,
                // like the left one.
                this.drawQuad(centerX + gutterWidth + shadowWidth, top, -shadowWidth, height);
            }
        }
    }
}

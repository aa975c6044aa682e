/*
 * Drawing backend shared by the mesh, fade and gutter renderers: it creates vertex and index
 * buffers, holds colour, texture, blend and transform state, and draws primitive ranges.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

public interface GraphicsContext {
    
    @NonNull
    VertexArray createVertexArray(int capacity);
    
    @NonNull
    IndexArray createIndexArray(int capacity);
    
    void setColor(int color);
    
    void setTexture(int texId);
    
    void resetState();
    
    void enableBlend();
    
    void setBlendEnabled(boolean enabled);
    
    void translate(float x, float y, float z);
    
    void scale(float scaleX, float scaleY, float scaleZ);
    
    void drawPrimitives(@NonNull PrimitiveType primitiveType, int offset, int count);
}

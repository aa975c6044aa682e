/*
 * Keeps the four corners of a page quad in aspect-normalised units, converts them to view pixels
 * and writes them into a vertex array that draw renders as triangle strips. The flat page is drawn
 * first, then any vertices appended after the base ones as a tinted curl, with ShadowRenderer
 * strips before and after and GutterRenderer edges in between. attachGraphics must run first to
 * create the index, vertex, gutter and shadow buffers; setSize then supplies the view size that
 * rebuild uses to lay out the corners for the chosen Layout. release destroys every buffer, after
 * which draw and rebuild do nothing until attachGraphics runs again.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the main texture with an overlay texture on top that is warped/distorted as if
 * it were folding/curling.
 */
public class CurlMesh {
    
    /**
     * Chooses which part of the view and texture the page covers in rebuild (LEFT the left half,
     * RIGHT the right half, CENTER the whole width) and which gutter sides draw renders.
     */
    public static enum Layout {
        
        LEFT,
        
        RIGHT,
        
        CENTER;
    }
    
    /**
     * Mutable mesh point: position with x spanning ±width/height and y spanning ±1 upward, texture
     * coordinates in 0..1, a penumbra offset to the outer shadow vertex, and a colour whose RGB
     * addVertex scales by colorFactor.
     */
    public static class Vertex {
        
        public int color;
        
        public double colorFactor;
        
        public double posX; 
        
        public double posY;
        
        public double posZ; 
        
        public double texX; 
        
        public double texY;
        
        public double penumbraX; 
        
        public double penumbraY; 
        
        public Vertex() {
            
            // Opaque white with factor 1, so addVertex writes the colour unchanged.
            this.color = 0xFFFFFFFF;
            this.colorFactor = 1.0;
        }
        
        /**
         * Rotates position and penumbra about the origin by theta radians, clockwise for positive
         * theta with y up: theta = π/2 turns (1, 0) into (0, -1). posZ and texture coordinates are
         * left as they are.
         */
        public void rotate(double theta) {
            
            double cosTheta = Math.cos(theta);
            double sinTheta = Math.sin(theta);
            
            // Old values are saved because the new posY still needs the original posX.
            double oldPosX = this.posX;
            double oldPosY = this.posY;
            
            double oldPenX = this.penumbraX;
            double oldPenY = this.penumbraY;
            
            this.posX = cosTheta  * oldPosX + sinTheta * oldPosY;
            this.posY = -sinTheta * oldPosX + cosTheta * oldPosY;
            
            this.penumbraX = cosTheta  * oldPenX + sinTheta * oldPenY;
            this.penumbraY = -sinTheta * oldPenX + cosTheta * oldPenY;
        }
        
        @NonNull
        @Override
        public String toString() {
            
            StringBuilder sb = new StringBuilder();
            
            sb.append("Vertex(");
            sb.append("color=").append(this.color);
            sb.append(", ");
            sb.append("colorFactor=").append(this.colorFactor);
            sb.append(", ");
            sb.append("posX=").append(this.posX);
            sb.append(", ");
            sb.append("posY=").append(this.posY);
            sb.append(", ");
            sb.append("posZ=").append(this.posZ);
            sb.append(", ");
            sb.append("texX=").append(this.texX);
            sb.append(", ");
            sb.append("texY=").append(this.texY);
            sb.append(", ");
            sb.append("penumbraX=").append(this.penumbraX);
            sb.append(", ");
            sb.append("penumbraY=").append(this.penumbraY);
            sb.append(")");
            
            return sb.toString();
        }
        
        /**
         * Field-by-field copy; splitEdgesAt and rebuild use it so the new vertex can be changed
         * without touching its source.
         */
        public Vertex(@NonNull Vertex other) {
            
            this.color = other.color;
            this.colorFactor = other.colorFactor;
            
            this.posX = other.posX;
            this.posY = other.posY;
            this.posZ = other.posZ;
            this.texX = other.texX;
            this.texY = other.texY;
            this.penumbraX = other.penumbraX;
            this.penumbraY = other.penumbraY;
        }
    }
    
    /**
     * Writes shadow strips into two vertex arrays, the back one drawn before the page and the
     * front one after the curl by CurlMesh.draw. Each addShadowVertices call appends an inner and
     * an outer vertex, so consecutive calls build a triangle strip that fades to transparent on
     * its outer side. CurlMesh.rebuild sets both counts back to zero.
     */
    public static class ShadowRenderer {
        
        /**
         * Half-transparent black, in r, g, b, a order; computeColor blends from transparentColor
         * toward it.
         */
        public static final float[] shadowColor = {
            0.0f, 0.0f, 0.0f, 0.5f
        };
        
        public static final float[] transparentColor = {
            0.0f, 0.0f, 0.0f, 0.0f
        };
        
        public @Nullable VertexArray frontShadowArray;
        
        public @Nullable VertexArray backShadowArray;
        
        public final int maxVertexCount;
        
        public final List<Vertex> frontVertexList;
        
        public final List<Vertex> backVertexList;
        
        /**
         * Vertices written to frontShadowArray so far, which is also the next write slot and the
         * draw count.
         */
        public int frontShadowCount;
        
        public int backShadowCount;
        
        public int viewWidth;
        
        public int viewHeight;
        
        public final int[] colorBuffer = new int[4];
        
        /**
         * Sizes follow the fold count: maxFoldCount 1 gives 3 splits, 6 edge vertices and a
         * maxVertexCount of 12, the capacity attachGraphics gives each shadow array.
         */
        public ShadowRenderer(@IntRange(from = 1) int maxFoldCount) {
            
            super();
            
            int maxSplitCount = maxFoldCount + 2;
            int edgeVertexCount = 2 * maxSplitCount;
            this.maxVertexCount = 2 * edgeVertexCount;
            this.frontVertexList = new ArrayList<Vertex>(edgeVertexCount);
            this.backVertexList = new ArrayList<Vertex>(edgeVertexCount);
        }
        
        /**
         * Appends two vertices to dst at its current count; dst must be one of the two shadow
         * arrays, any other throws IllegalArgumentException. viewWidth must be nonzero, since x
         * offsets are scaled by viewHeight / viewWidth.
         */
        public final void addShadowVertices(@NonNull VertexArray dst, @NonNull Vertex vertex) {
            
            if (dst != this.frontShadowArray && dst != this.backShadowArray) {
                
                throw new IllegalArgumentException();
            }
            
            // Convert normalized coordinates to view pixels
            float w = this.viewWidth;
            float h = this.viewHeight;
            
            double halfW = w / 2.0;
            double halfH = h / 2.0;
            
            // x is in units of half the view height, so posX = ±width/height lands on the view's
            // left and right edges: at 1080×1920, x = posX·960 + 540. y flips so +1 is the top row
            // and -1 the bottom.
            float x = (float)(vertex.posX * halfW * h / w + halfW);
            float y = (float)(halfH - vertex.posY * halfH);
            
            // Clip z to min 0
            float pz = Math.max(1.0f - (float)vertex.posZ, 0.0f);
            
            // Outer edge of the penumbra
            float penX = (float)(halfW * vertex.penumbraX * h / w) + x;
            // The penumbra offset uses the same scales, so penumbra (1, 1) puts the outer vertex
            // half a view height to the right of and above the inner one.
            float penY = y - (float)(halfH * vertex.penumbraY);
            
            int penColor0 = vertex.color;
            
            // Writes start at the array's current count, and the count advances only after both
            // vertices are set.
            int index;
            if (dst == this.frontShadowArray) {
                
                index = this.frontShadowCount;
                
            } else {
                
                index = this.backShadowCount;
            }
            
            // Inner vertex takes the vertex colour, outer vertex fades out
            dst.moveTo(index);
            dst.setPosition(x, y, pz);
            dst.setColor(penColor0);
            
            index++;
            dst.moveTo(index);
            dst.setPosition(penX, penY, pz);
            // Colour 0 is fully transparent, so the strip fades from vertex.color on the inner
            // side to nothing on the outer side.
            dst.setColor(0);
            
            if (dst == this.frontShadowArray) {
                
                this.frontShadowCount += 2;
                
            } else {
                
                this.backShadowCount += 2;
            }
        }
        
        /**
         * Linearly blends transparentColor toward shadowColor by d and packs the result as ARGB: d
         * = 1 gives black with alpha (int)(0.5·255) = 127, d = 0.5 gives alpha 63, d = 0 gives 0.
         * Intermediate values go through the shared colorBuffer.
         */
        public final int computeColor(double d) {
            
            for (int i = 0; i < 4; i++) {
                
                double colorResult = shadowColor[i] - transparentColor[i];
                colorResult *= d;
                colorResult += transparentColor[i];
                this.colorBuffer[i] = (int)(colorResult * 255);
            }
            
            // colorBuffer holds r, g, b, a, so index 3 supplies the alpha argument.
            return Color.argb(
                this.colorBuffer[3],
                this.colorBuffer[0],
                this.colorBuffer[1],
                this.colorBuffer[2]
            );
        }
    }
    
    public static class DebugDataRenderer {}
    
    /**
     * Corner count of the flat page quad.
     */
    private static final int VERTEX_NUM = 4;
    
    /**
     * View size in pixels, set by setSize; rebuild only lays out corners when both sizes are
     * nonzero, and addVertex divides by the width.
     */
    public int viewWidth;
    
    public int viewHeight;
    
    // Colour used when drawing the back side of the curl
    public int curlStart;
    
    /**
     * Last values given to setPositions, in mesh units with y pointing up, so top is larger than
     * bottom.
     */
    public final RectF bounds = new RectF();
    
    /**
     * Corner templates in strip order: top-left, bottom-left, top-right, bottom-right; rebuild
     * writes copies of them into the vertex array.
     */
    public final Vertex[] vertices = new Vertex[VERTEX_NUM];
    
    public final List<Vertex> vertexList;
    
    /**
     * Vertices that splitEdgesAt looks up by the index pairs it is given.
     */
    public final List<Vertex> baseVertices;
    
    /**
     * Output of splitEdgesAt, cleared at the start of each call.
     */
    public final List<Vertex> splitVertices;
    
    public final List<Double> splitRatios;
    
    public final int maxCurlSplits;
    
    /**
     * Number of leading vertices in vertexArray drawn as the flat page; rebuild sets it to
     * VERTEX_NUM.
     */
    public int baseVertexCount;
    
    /**
     * Next write slot in vertexArray and the end of the curl strip in draw; addVertex increments
     * it and rebuild resets it.
     */
    public int vertexCount;
    
    /**
     * Size of both the index and the vertex array: maxCurlSplits 10 gives 2·10 + 4 + 2 = 26 slots.
     */
    public final int vertexCapacity;
    
    public Layout layout = Layout.CENTER;
    
    public final ShadowRenderer shadowRenderer;
    
    public @Nullable GraphicsContext graphicsContext;
    
    public @Nullable IndexArray indexArray;
    
    public @Nullable VertexArray vertexArray;
    
    public final GutterRenderer gutterRenderer = new GutterRenderer();
    
    /**
     * Rejects maxCurlSplits below 1 with IllegalArgumentException; no graphics buffers exist until
     * attachGraphics.
     */
    public CurlMesh(@IntRange(from = 1) int maxCurlSplits) {
        
        super();
        
        if (maxCurlSplits < 1) {
            
            throw new IllegalArgumentException("maxCurlSplits is " + maxCurlSplits);
        }
        
        this.maxCurlSplits = maxCurlSplits;
        this.vertexCapacity = 2 * maxCurlSplits + VERTEX_NUM + 2;
        
        this.vertexList = new ArrayList<Vertex>(VERTEX_NUM + 3);
        this.baseVertices = new ArrayList<Vertex>(VERTEX_NUM);
        this.splitVertices = new ArrayList<Vertex>(2);
        this.splitRatios = new ArrayList<Double>(this.maxCurlSplits + 2);
        
        for (int i = 0; i < this.vertices.length; i++) {
            
            this.vertices[i] = new Vertex();
        }
        
        this.shadowRenderer = new ShadowRenderer(maxCurlSplits);
    }
    
    /**
     * Converts a vertex to view pixels, writes it at slot vertexCount and advances the count;
     * throws IllegalStateException before attachGraphics. Callers must keep vertexCount below
     * vertexCapacity.
     */
    public final void addVertex(@NonNull Vertex vertex) {
        
        if (this.vertexArray == null) {
            
            throw new IllegalStateException();
        }
        
        // Convert normalized coordinates to view pixels
        float w = this.viewWidth;
        float h = this.viewHeight;
        
        double tx = (w / 2.0) * vertex.posX;
        
        double ty = (h / 2.0) - vertex.posY * (h / 2.0);
        
        float pz = Math.max(1.0f - (float)vertex.posZ, 0.0f);
        
        // Texture coordinates become pixels: texX 0.5 in a 1080-wide view gives u = 540.
        float tu = (float)(w * vertex.texX);
        
        float tv = (float)(h * vertex.texY);
        
        this.vertexArray.moveTo(this.vertexCount);
        // Same mapping as ShadowRenderer.addShadowVertices, x = posX·(w/2)·(h/w) + w/2, so page
        // and shadow vertices line up.
        this.vertexArray.setPosition(
            (float)(tx * h / w + w / 2.0),
            (float)ty,
            pz
        );
        this.vertexArray.setTexCoord(tu, tv);
        // Only RGB is scaled by colorFactor and alpha is kept: white with factor 0.5 becomes alpha
        // 255 with RGB 127.
        this.vertexArray.setColor(Color.argb(
            Color.alpha(vertex.color),
            (int)(Color.red(vertex.color) * vertex.colorFactor),
            (int)(Color.green(vertex.color) * vertex.colorFactor),
            (int)(Color.blue(vertex.color) * vertex.colorFactor)
        ));
        
        this.vertexCount++;
    }
    
    /**
     * For each edge, given as a pair of indices into baseVertices, adds a vertex where the edge
     * crosses borderX, but only when the first endpoint lies strictly right of borderX and the
     * second strictly left; edges the other way round, or touching the line, add nothing.
     */
    public final void splitEdgesAt(@NonNull int[][] edges, double borderX) {
        
        this.splitVertices.clear();
        
        for (int[] edge : edges) {
            
            Vertex v0 = this.baseVertices.get(edge[0]);
            Vertex v1 = this.baseVertices.get(edge[1]);
            
            if (!(v0.posX > borderX && v1.posX < borderX)) {
                
                continue;
            }
            
            // t is the fraction from v1 toward v0: v1.posX = -1, v0.posX = 1 and borderX = 0 give
            // t = 0.5. The check above keeps the divisor positive.
            double t = (borderX - v1.posX) / (v0.posX - v1.posX);
            
            // Starting from a copy of v1 keeps its colour, colorFactor and posZ; only position,
            // texture and penumbra are interpolated.
            Vertex vertex = new Vertex(v1);
            
            vertex.posX = borderX;
            vertex.posY += (v0.posY - v1.posY) * t;
            vertex.texX += (v0.texX - v1.texX) * t;
            vertex.texY += (v0.texY - v1.texY) * t;
            vertex.penumbraX += (v0.penumbraX - v1.penumbraX) * t;
            vertex.penumbraY += (v0.penumbraY - v1.penumbraY) * t;
            
            this.splitVertices.add(vertex);
        }
    }
    
    /**
     * Draws the mesh.
     * @param frontContext Texture for the front side
     * @param backContext Texture for the curled back side, may be null
     */
    public void draw(@NonNull TextureContext frontContext, @Nullable TextureContext backContext) {
        
        // Nothing is drawn before attachGraphics or after release.
        if (this.graphicsContext == null
            || this.indexArray == null
            || this.vertexArray == null) {
            
            return;
        }
        
        // Bind the index array
        this.indexArray.bind();
        
        // If a shadow should be drawn
        VertexArray shadowArray;
        
        // The back shadow goes first so the page drawn next covers it.
        shadowArray = this.shadowRenderer.backShadowArray;
        if (shadowArray != null && this.shadowRenderer.backShadowCount > 0) {
            
            // Draw shadow
            shadowArray.bind();
            this.graphicsContext.resetState();
            this.graphicsContext.enableBlend();
            this.graphicsContext.setTexture(-1);
            this.graphicsContext.setColor(0);
            this.graphicsContext.setBlendEnabled(true);
            this.graphicsContext.drawPrimitives(
                PrimitiveType.TRIANGLE_STRIP, 0, this.shadowRenderer.backShadowCount);
        }
        
        // Bind to the vertex array for all subsequent calls
        this.vertexArray.bind();
        
        // Draw front view
        frontContext.onTextureChanged();
        this.graphicsContext.resetState();
        this.graphicsContext.setTexture(-1);
        this.graphicsContext.setColor(0);
        this.graphicsContext.setBlendEnabled(false);
        // The flat page is the first baseVertexCount vertices.
        this.graphicsContext.drawPrimitives(PrimitiveType.TRIANGLE_STRIP, 0, this.baseVertexCount);
        
        // Gutters are drawn for each rectangle of the front texture: CENTER draws both sides, LEFT
        // only the left and RIGHT only the right.
        for (Rect frontRect : frontContext.getRects()) {
            
            if (this.layout == Layout.LEFT || this.layout == Layout.CENTER) {
                
                this.gutterRenderer.drawGutters(
                    frontRect, frontContext.getHeight(), frontContext.getWidth(), true, false);
            }
            
            if (this.layout == Layout.RIGHT || this.layout == Layout.CENTER) {
                
                this.gutterRenderer.drawGutters(
                    frontRect, frontContext.getHeight(), frontContext.getWidth(), false, true);
            }
        }
        
        // Draw back view
        if (backContext != null) {
            
            // Without a back texture the curl is still drawn; only onTextureChanged is skipped.
            backContext.onTextureChanged();
        }
        // The curl strip starts two vertices before the end of the flat page so it continues from
        // the page's last edge: with baseVertexCount 4 and vertexCount 10 it draws vertices 2 to
        // 9. Right after rebuild it gets only two vertices, which form no triangle.
        int startIndex = Math.max(0, this.baseVertexCount - 2);
        int numVertices = this.vertexCount - startIndex;
        
        // Rebinding is needed because drawGutters binds the gutter renderer's own vertex array.
        this.vertexArray.bind();
        this.graphicsContext.resetState();
        this.graphicsContext.setTexture(-1);
        this.graphicsContext.setColor(this.curlStart);
        this.graphicsContext.setBlendEnabled(true);
        this.graphicsContext.drawPrimitives(PrimitiveType.TRIANGLE_STRIP, startIndex, numVertices);
        
        // If a shadow should be drawn
        shadowArray = this.shadowRenderer.frontShadowArray;
        // The front shadow is drawn last, over both the page and the curl.
        if (shadowArray != null && this.shadowRenderer.frontShadowCount > 0) {
            
            // Draw shadow
            shadowArray.bind();
            this.graphicsContext.resetState();
            this.graphicsContext.enableBlend();
            this.graphicsContext.setTexture(-1);
            this.graphicsContext.setColor(0);
            this.graphicsContext.setBlendEnabled(true);
            this.graphicsContext.drawPrimitives(
                PrimitiveType.TRIANGLE_STRIP, 0, this.shadowRenderer.frontShadowCount);
        }
    }
    
    /**
     * Attaches a graphics context.
     * @param context Current graphics context
     */
    public void attachGraphics(@NonNull GraphicsContext context) {
        
        // Generate an index buffer to contain indices to all vertices
        // Indices are static so they are only set once.
        this.graphicsContext = context;
        this.indexArray = context.createIndexArray(this.vertexCapacity);
        
        // Index i points at vertex i, so the offsets and counts passed to drawPrimitives address
        // the vertex array directly.
        for (int i = 0; i < this.indexArray.size(); i++) {
            
            this.indexArray.setIndex(i, i);
        }
        this.indexArray.upload();
        
        // Vertex array
        this.vertexArray = this.graphicsContext.createVertexArray(this.vertexCapacity);
        
        // Gutter shadow array
        this.gutterRenderer.graphicsContext = context;
        // The gutter quad has four vertices; buildQuad fills it only if a nonzero size is already
        // known, otherwise setSize fills it later.
        this.gutterRenderer.vertexArray = context.createVertexArray(4);
        this.gutterRenderer.buildQuad();
        
        // Shadow arrays
        this.shadowRenderer.frontShadowArray =
            context.createVertexArray(this.shadowRenderer.maxVertexCount);
        this.shadowRenderer.backShadowArray =
            context.createVertexArray(this.shadowRenderer.maxVertexCount);
        
        // Reset all buffers
        this.rebuild();
    }
    
    /**
     * Releases allocated resources for CurlMesh.
     */
    public void release() {
        
        // Each resource is destroyed and nulled only if present, so a second call does nothing.
        if (this.vertexArray != null) {
            
            this.vertexArray.destroy();
            this.vertexArray = null;
        }
        
        if (this.indexArray != null) {
            
            this.indexArray.destroy();
            this.indexArray = null;
        }
        
        if (this.gutterRenderer.vertexArray != null) {
            this.gutterRenderer.vertexArray.destroy();
            this.gutterRenderer.vertexArray = null;
        }
        this.gutterRenderer.graphicsContext = null;
        
        if (this.shadowRenderer.frontShadowArray != null) {
            this.shadowRenderer.frontShadowArray.destroy();
            this.shadowRenderer.frontShadowArray = null;
        }
        
        if (this.shadowRenderer.backShadowArray != null) {
            this.shadowRenderer.backShadowArray.destroy();
            this.shadowRenderer.backShadowArray = null;
        }
        
        this.graphicsContext = null;
    }
    
    /**
     * Sets view size.
     * @param width View width
     * @param height View height
     */
    public void setSize(int width, int height) {
        
        // The size is also pushed to the gutter and shadow renderers, which do their own pixel
        // conversion.
        this.viewWidth = width;
        this.viewHeight = height;
        
        this.gutterRenderer.width = width;
        this.gutterRenderer.height = height;
        this.gutterRenderer.buildQuad();
        this.shadowRenderer.viewWidth = width;
        this.shadowRenderer.viewHeight = height;
        
        // Rebuild mesh from scratch
        this.rebuild();
    }
    
    /**
     * Rebuilds the whole mesh structure.
     */
    public void rebuild() {
        
        // Before attachGraphics nothing is written; attachGraphics calls rebuild itself once the
        // arrays exist.
        if (this.vertexArray == null) {
            
            return;
        }
        
        // With a zero dimension the corners keep their previous values, all zero before the first
        // sized rebuild, yet they are still written below.
        if (this.viewWidth != 0 && this.viewHeight != 0) {
            
            // Corner x is in units of half the view height: at 1080×1920 the aspect is 0.5625 and
            // CENTER spans x from -0.5625 to 0.5625, which addVertex maps to pixels 0 to 1080.
            float aspect = (float)this.viewWidth / (float)this.viewHeight;
            
            switch (this.layout) {
                
            case LEFT: {
                
                // LEFT covers x from -aspect to 0, the left half of the view, and uses the left
                // half of the texture.
                this.setPositions(-aspect, 1.0f, 0.0f, -1.0f);
                this.setTexCoords(0.0f, 0.0f, 0.5f, 1.0f);
                break;
            }
            case RIGHT: {
                
                this.setPositions(0.0f, 1.0f, aspect, -1.0f);
                this.setTexCoords(0.5f, 0.0f, 1.0f, 1.0f);
                break;
            }
            case CENTER: {
                
                this.setPositions(-aspect, 1.0f, aspect, -1.0f);
                this.setTexCoords(0.0f, 0.0f, 1.0f, 1.0f);
                break;
            }}
            
            // Each penumbra points diagonally away from the page centre, so corner shadows spread
            // outward.
            this.vertices[0].penumbraX = -1;
            this.vertices[0].penumbraY = 1;
            
            this.vertices[1].penumbraX = -1;
            this.vertices[1].penumbraY = -1;
            
            this.vertices[2].penumbraX = 1;
            this.vertices[2].penumbraY = 1;
            
            this.vertices[3].penumbraX = 1;
            this.vertices[3].penumbraY = -1;
        }
        
        // Restarting at slot 0 drops any curl vertices, leaving the four corners as the whole
        // mesh.
        this.vertexCount = 0;
        
        for (Vertex vertex : this.vertices) {
            
            this.addVertex(new Vertex(vertex));
        }
        
        this.vertexArray.upload();
        this.baseVertexCount = VERTEX_NUM;
        
        // Both shadow strips are emptied, so draw skips them until new shadow vertices are added.
        this.shadowRenderer.frontShadowCount = 0;
        this.shadowRenderer.backShadowCount = 0;
    }
    
    /**
     * Set positions for mesh corners.
     * @param left Left X of bounding rectangle
     * @param top Top Y of bounding rectangle
     * @param right Right X of bounding rectangle
     * @param bottom Bottom Y of bounding rectangle
     */
    public final void setPositions(double left, double top, double right, double bottom) {
        
        this.bounds.set((float)left, (float)top, (float)right, (float)bottom);
        
        // This order lets the four-vertex strip in draw cover the quad as triangles (0, 1, 2) and
        // (1, 2, 3).
        this.vertices[0].posX = left;
        this.vertices[0].posY = top;
        this.vertices[1].posX = left;
        this.vertices[1].posY = bottom;
        this.vertices[2].posX = right;
        this.vertices[2].posY = top;
        this.vertices[3].posX = right;
        this.vertices[3].posY = bottom;
    }
    
    /**
     * Sets texture coordinates for mesh corners.
     * @param left Left X of texture coordinates
     * @param top Top Y of texture coordinates
     * @param right Right X of texture coordinates
     * @param bottom Bottom Y of texture coordinates
     */
    public final void setTexCoords(double left, double top, double right, double bottom) {

        // Texture y runs downward (top 0, bottom 1 in rebuild), the opposite of position y.
        this.vertices[0].texX = left;
        this.vertices[0].texY = top;
        this.vertices[1].texX = left;
        this.vertices[1].texY = bottom;
        this.vertices[2].texX = right;
        this.vertices[2].texY = top;
        this.vertices[3].texX = right;
        this.vertices[3].texY = bottom;
    }
}

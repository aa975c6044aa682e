/*
 * Divides an image into a grid of overlapping tiles for one sample size, storing each tile's
 * source and texture rectangles in the row-major tiles array. A parallel textureIds array keeps
 * each slot at 0 until the layer uploads a texture. Column and row visibility tests let the layer
 * find which part of the grid the viewport covers.
 */
package jp.welvimex.android.ramen;

import android.graphics.Rect;

import androidx.annotation.NonNull;

/**
 * テクスチャID付きスライス管理クラス.
 * テクスチャIDは読み込み終了時に設定される.
 */
public class TiledTextures {
    public final Size size; // 画像サイズ

    /**
     * Parallel to tiles, indexed as row * columnCount + column.
     */
    public final int[] textureIds;
    public final TileInfo[] tiles;

    public final int columnCount; // スライス画像の横個数
    public final int rowCount;    // スライス画像の縦個数

    public final int pixelSize;

    // 画像をタイルに分割する.
    public TiledTextures(@NonNull final String path,
                  @NonNull final Size size,
                  final int pixelSize,
                  final int sampleSize) { // 縮小率(2の累乗)

        // Rejects a sample size that is not a power of 2.
        if (!Calculator.isPowerOfTwo(sampleSize)) {
            throw new IllegalArgumentException("sampleSize is not a power of 2");
        }
        this.pixelSize = pixelSize;
        this.size = size;
        // Each tile spans pixelSize * sampleSize source pixels and overlaps its neighbour by 2 *
        // sampleSize, which is two texture pixels after downsampling.
        final int tileUnitWidth = pixelSize * sampleSize;
        final int overlap = 2 * sampleSize;

        // E.g. width 1000, pixelSize 256, sampleSize 1 gives unit 256 and step 254, leaving 744,
        // 490, 236 and -18, so 4 columns starting at 0, 254, 508 and 762; a width up to one unit
        // gives 1 column.
        int contentWidthPixelsLeft = size.width;
        int columnCount = 1;
        // タイルは隣とoverlap分重なる
        for (contentWidthPixelsLeft -= tileUnitWidth; contentWidthPixelsLeft > 0;
             contentWidthPixelsLeft -= (tileUnitWidth - overlap), columnCount++) {
        }
        this.columnCount = columnCount;

        // Rows use the same unit and step as columns, so tiles are square except at the last
        // column and row.
        int contentHeightPixelsLeft = size.height;
        int rowCount = 1;
        for (contentHeightPixelsLeft -= tileUnitWidth; contentHeightPixelsLeft > 0;
             contentHeightPixelsLeft -= (tileUnitWidth - overlap), rowCount++) {
        }
        this.rowCount = rowCount;

        final int count = this.columnCount * this.rowCount;
        this.textureIds = new int[count];
        this.tiles = new TileInfo[count];
        for (int i = 0; i < count; i++) {

            final int indexX = i % this.columnCount;
            final int left = indexX * (tileUnitWidth - overlap);
            int right = left + tileUnitWidth;

            final int indexY = i / this.columnCount;
            final int top = indexY * (tileUnitWidth - overlap);
            int bottom = top + tileUnitWidth;

            // 右、下端画像は画像境界から作成する
            if (indexX == (this.columnCount - 1)) {
                // The last column and row end at the image edge, e.g. the fourth column above
                // spans 762 to 1000.
                right = size.width;
            }
            if (indexY == (this.rowCount - 1)) {
                bottom = size.height;
            }
            final Rect imageRect = new Rect(left, top, right, bottom);
            // Source size divided by sampleSize, rounded and at least 1: 238 stays 238 at
            // sampleSize 1, and a 492-wide tile gives 246 at sampleSize 2.
            final int textureWidth = Math.max(Math.round((float) imageRect.width() / sampleSize), 1);
            final int textureHeight = Math.max(Math.round((float) imageRect.height() / sampleSize), 1);
            final Rect textureRect = new Rect(0, 0, textureWidth, textureHeight);
            tiles[i] = new TileInfo(
                    path,
                    pixelSize,
                    imageRect, // 画像内の切り出し領域
                    textureRect, // テクスチャのサイズ
                    shrinkRect(imageRect, i, this.columnCount, this.rowCount, sampleSize), // imageRectから内側の辺をsampleSize分狭めたもの
                    shrinkRect(textureRect, i, this.columnCount, this.rowCount, 1), // textureRectから内側の辺を1分狭めたもの
                    false
            );
        }
    }

    // 端以外の辺を狭めたRectを返す
    @NonNull
    public static Rect shrinkRect(@NonNull final Rect imageRect, final int index,
                                   final int columnCount, final int rowCount, final int scale) {
        // Moves each edge that faces a neighbouring tile inward by scale and keeps edges on the
        // grid border; with 4 columns and 3 rows, index 5 is trimmed on all four sides and index 0
        // only on the right and bottom.
        final int left = imageRect.left;
        final int top = imageRect.top;
        final int right = imageRect.right;
        final int bottom = imageRect.bottom;
        final int stride = (index % columnCount);
        final int left2 = (stride == 0) ? left : (left + scale);
        final int right2 = (stride == (columnCount - 1)) ? right : (right - scale);
        final int stride2 = (index / columnCount);
        final int top2 = (stride2 == 0) ? top : (top + scale);
        final int bottom2 = (stride2 == (rowCount - 1)) ? bottom : (bottom - scale);

        return new Rect(left2, top2, right2, bottom2);
    }

    public boolean isColumnVisible(final int c, final float posXPixels, final float posYPixels, final float scale, @NonNull final Size surfaceSize) {
        if (c < 0 || c >= columnCount) {
            throw new IllegalArgumentException("columnCount=" + columnCount + ", columnIndex=" + c);
        }

        // Takes the horizontal span from tile c of the first row and a vertical span from
        // posYPixels to imageRect.bottom * rowCount * scale, then defers to
        // RectUtils.isRectVisible.
        final Rect imageRect = tiles[c].imageRect;
        return RectUtils.isRectVisible(surfaceSize,
                posXPixels + imageRect.left * scale,
                posYPixels,
                posXPixels + imageRect.right * scale,
                posYPixels + imageRect.bottom * rowCount * scale
        );
    }

    public boolean isRowVisible(final int r, final float posXPixels, final float posYPixels, final float scale, @NonNull final Size surfaceSize) {
        if (r < 0 || r >= rowCount) {
            throw new IllegalArgumentException("rowCount=" + rowCount + ", rowIndex=" + r);
        }

        // Takes the vertical span from the first tile of row r and a horizontal span from
        // posXPixels to imageRect.right * columnCount * scale.
        final Rect imageRect = tiles[r * columnCount].imageRect;

        return RectUtils.isRectVisible(surfaceSize,
                posXPixels,
                posYPixels + imageRect.top * scale,
                posXPixels + imageRect.right * columnCount * scale,
                posYPixels + imageRect.bottom * scale
        );
    }
}

/*
 * Tile pixel sizes, all powers of two, which is what TileInfo requires.
 */
package jp.welvimex.android.ramen;

/**
 * ロード単位の推奨サイズ。
 */
public enum TileSize {
    SMALL(256),
    MEDIUM(512),
    LARGE(1024),
    XLARGE(2048);

    public final int pixelSize;

    TileSize(int pixelSize) {
        this.pixelSize = pixelSize;
    }
}

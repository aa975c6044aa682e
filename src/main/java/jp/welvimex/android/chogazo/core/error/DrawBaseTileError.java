/*
 * Marks a tile failure as one of the whole-page base tile, either by converting an existing tile
 * error with its rect or by wrapping a load error.
 */
package jp.welvimex.android.chogazo.core.error;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Failure while drawing the base (whole page) tile.
 */
public class DrawBaseTileError extends DrawTileError {

    public DrawBaseTileError(@NonNull DrawTileError error) {
        super(error, error.rect);
    }

    public DrawBaseTileError(@NonNull LoadError error, @Nullable Rect rect) {
        super(error, rect);
    }
}

package jp.welvimex.android.chogazo.core.error;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Failure while drawing one tile; rect is the source area of the tile.
 */
public class DrawTileError extends LoadError {

    public final Rect rect;

    public DrawTileError(@NonNull LoadError error, @Nullable Rect rect) {
        super(error.errorCode, error.key, error);
        this.rect = rect;
    }
}

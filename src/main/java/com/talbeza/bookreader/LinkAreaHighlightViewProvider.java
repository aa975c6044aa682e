/*
 * Supplies an optional overlay view for each link area, then starts or stops an animation over the
 * views it made, passed together as one array.
 */
package com.talbeza.bookreader;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * リンクの領域を強調表示するビューと、そのアニメーションを提供する。
 */
public interface LinkAreaHighlightViewProvider {
    /**
     * @return 領域に重ねるビュー。強調表示しない場合は null
     */
    @Nullable
    View createLinkAreaHighlightView(@NonNull LinkHighlightArea linkHighlightArea);

    void startAnimation(@NonNull View[] linkHighlightViews);

    void stopAnimation(@NonNull View[] linkHighlightViews);
}

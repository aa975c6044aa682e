package com.talbeza.android.sh_hanadan.util;

import android.widget.ImageView;

import java.util.WeakHashMap;

/**
 * ImageViewのDrawableクリア用クラスです.
 * Drawableのクリアを行うために, 本クラスを通じてImageViewにアクセスします.
 * recycle()を呼び出す事で，ImageViewからのDrawableの参照をクリアし，WeakHashMapとしての参照も削除します．
 */
public class WeakSaveImageView {
    /**
     * Keys are weak but values are strong while an entry exists; autoboxed ids from -128 to 127
     * are cached, so collection does not drop those entries.
     */
    public final WeakHashMap<Integer, ImageView> imageViews = new WeakHashMap<>();

    /**
     * 登録されたImageViewのリソースを初期化します.
     */
    public void recycle() {
        for (Integer viewId : imageViews.keySet()) {
            ImageView imageView = imageViews.get(viewId);
            if (imageView != null) {
                imageView.setImageDrawable(null);
            }
        }
        // Clearing after the loop avoids a ConcurrentModificationException from removing during
        // iteration.
        imageViews.clear();
    }
}

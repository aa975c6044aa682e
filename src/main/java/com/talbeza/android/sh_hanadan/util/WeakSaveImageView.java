/*
 * Collects ImageViews under Integer keys so that their drawables can be released in one call:
 * recycle sets each registered view's drawable to null and then empties the map.
 */
package com.talbeza.android.sh_hanadan.util;

import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * ImageViewのDrawableクリア用クラスです.
 * Drawableのクリアを行うために, 本クラスを通じてImageViewにアクセスします.
 * recycle()を呼び出す事で，ImageViewからのDrawableの参照をクリアし，WeakHashMapとしての参照も削除します．
 */
public class WeakSaveImageView {
    /**
     * Keys put here are also held strongly until removed or cleared, so collection does not drop
     * those entries.
     */
    public final WeakHashMap<Integer, ImageView> imageViews = new WeakHashMap<Integer, ImageView>() {
        // The keys kept here stay strongly reachable, so an entry stays in the map until remove or
        // clear is called, even when the caller holds no key.
        private final Set<Integer> heldKeys = new HashSet<>();

        @Override
        public ImageView put(Integer key, ImageView value) {
            heldKeys.add(key);
            return super.put(key, value);
        }

        @Override
        public ImageView remove(Object key) {
            heldKeys.remove(key);
            return super.remove(key);
        }

        @Override
        public void clear() {
            heldKeys.clear();
            super.clear();
        }
    };

    /**
     * 登録されたImageViewのリソースを初期化します.
     */
    public void recycle() {
        // A key may have been put with a null view, hence the null check.
        for (Integer viewId : imageViews.keySet()) {
            ImageView imageView = imageViews.get(viewId);
            if (imageView != null) {
                imageView.setImageDrawable(null);
            }
        }
        // Clearing happens after the loop, because changing the map while iterating its keySet
        // would throw ConcurrentModificationException.
        imageViews.clear();
    }
}

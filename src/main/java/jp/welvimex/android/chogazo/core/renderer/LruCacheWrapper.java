/*
 * Gives a typed view of an untyped LruCache whose type T is read by reflection from a subclass's
 * type argument.
 */
package jp.welvimex.android.chogazo.core.renderer;

import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.ParameterizedType;

public abstract class LruCacheWrapper<T> {
    public final LruCache<String, Object> cache;
    public final Class<T> valueType;

    @SuppressWarnings("unchecked")
    public LruCacheWrapper(@NonNull final LruCache<String, Object> cache) {
        this.cache = cache;
        // Needs a subclass with a plain class argument, such as new
        // LruCacheWrapper<PdfDocumentWrapper>(cache) {}; any other argument throws
        // ClassCastException.
        this.valueType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    @Nullable
    public T get(@NonNull final String key) {
        Object value = cache.get(key);
        // Missing values and values of another type both read as null.
        return valueType.isInstance(value) ? valueType.cast(value) : null;
    }
}

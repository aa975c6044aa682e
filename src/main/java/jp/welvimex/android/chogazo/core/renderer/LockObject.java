/*
 * Gives each string key one lock object, created on first request and kept in a static map, so all
 * renderers synchronizing on a name share one monitor.
 */
package jp.welvimex.android.chogazo.core.renderer;

import androidx.annotation.NonNull;

import java.util.concurrent.ConcurrentHashMap;

public class LockObject {

    public static final ConcurrentHashMap<String, Object> lockMap = new ConcurrentHashMap<>();

    @NonNull
    public static Object getLock(@NonNull final String key) {
        Object lock = lockMap.get(key);
        if (lock != null) {
            return lock;
        }
        lock = new Object();
        // When two threads race, both return the object that won putIfAbsent.
        final Object old = lockMap.putIfAbsent(key, lock);
        return (old != null) ? old : lock;
    }
}

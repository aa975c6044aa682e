package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

import javax.microedition.khronos.opengles.GL10;

/**
 * A task run on the GL thread with its context.
 */
public interface GlRunnable {
    void run(@NonNull GL10 gl);
}

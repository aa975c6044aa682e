/*
 * A drawing contract: expose a rendering signal, react to surface changes, draw into a context,
 * and release resources.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

public interface Renderer {
	@NonNull
	RenderingSignal getRenderingSignal();

	void onSurfaceChanged();

	void render(@NonNull GraphicsContext context);

	void release();
}

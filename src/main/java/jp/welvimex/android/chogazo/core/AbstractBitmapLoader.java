package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.renderer.AbstractNormalImageRenderer;
import jp.welvimex.android.chogazo.core.renderer.NormalImageRendererParams;
import jp.welvimex.android.chogazo.core.util.BitmapCache;
import jp.welvimex.android.ramen.CancelChecker;
import jp.welvimex.android.ramen.Size;

/**
 * Loader of plain image files (PNG, JPEG...), whose keys are the paths given to
 * {@link #getInputStream(String)}.
 */
public abstract class AbstractBitmapLoader extends BitmapLoader
{
    // Decoded whole images, one eighth of the maximum heap in kilobytes.
    private final BitmapCache<String> mBitmapCache = new BitmapCache<>((int) (Runtime.getRuntime().maxMemory() / 1024L / 8L));

    private final AbstractNormalImageRenderer mImageRenderer;

    public AbstractBitmapLoader()
    {
        NormalImageRendererParams.Builder builder = new NormalImageRendererParams.Builder();
        builder.bitmapCache = mBitmapCache;
        mImageRenderer = new AbstractNormalImageRenderer(builder.build())
        {
            @Override
            @Nullable
            public InputStream openStream(@NonNull String path) throws IOException
            {
                return AbstractBitmapLoader.this.getInputStream(path);
            }
        };
    }

    /**
     * Returns the stream of the image at the path.
     *
     * @throws IOException If the file does not exist or cannot be opened.
     */
    @Nullable
    public abstract InputStream getInputStream(@NonNull String path) throws IOException;

    /**
     * Clears the decoded images.
     */
    public void clearCache()
    {
        mBitmapCache.evictAll();
    }

    @Override
    public void onDrawTile(@NonNull String key, @NonNull Rect source, @NonNull Rect dest, @NonNull Bitmap out, @Nullable CancelChecker checker)
    {
        // The source rectangle is in the coordinates of the size from onGetSize, which is the
        // file's own size.
        mImageRenderer.drawImageRegion(key, source, dest, out);
    }

    @Nullable
    @Override
    public Size onGetSize(@NonNull String key, @Nullable CancelChecker checker)
    {
        return mImageRenderer.loadSize(key);
    }
}

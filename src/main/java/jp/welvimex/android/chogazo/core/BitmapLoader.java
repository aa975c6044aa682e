package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.chogazo.core.error.DrawBaseTileError;
import jp.welvimex.android.chogazo.core.error.DrawTileError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.BitmapCache;
import jp.welvimex.android.chogazo.core.util.CgvLog;
import jp.welvimex.android.ramen.Calculator;
import jp.welvimex.android.ramen.CancelChecker;
import jp.welvimex.android.ramen.RequestCancelChecker;
import jp.welvimex.android.ramen.Size;
import jp.welvimex.android.ramen.TileLoader;
import jp.welvimex.android.ramen.TileSize;

/**
 * Android-{@link Bitmap} based resource loader.
 */
public abstract class BitmapLoader implements Closeable
{
    /**
     * Small tile size, used for storing thumbnail image.
     */
    private static final int THUMB_MAX_SIZE = TileSize.SMALL.pixelSize;

    /**
     * Holds base image for tile drawing.
     */
    private BitmapCache<String> mBaseImageCache;

    /**
     * Holds optional thumbnail image.
     */
    private BitmapCache<String> mThumbnailCache;

    /**
     * Holds whole images size.
     * This cache never gets cleared.
     */
    private final Map<String, Size> mSizeCache = new ConcurrentHashMap<String, Size>();

    /**
     * Tile loading listener for low-level tile-based bitmap loading.
     */
    private final TileLoader.TileLoadListener mTileLoadListener = new TileLoader.TileLoadListener()
    {
        @Nullable
        @Override
        public Size getSize(@NonNull String key, @NonNull CancelChecker checker)
        {
            // Strip the prefix up to the first underscore.
            key = key.substring(key.indexOf("_") + 1);
            // The stripped key is passed on, so sizes are cached under it. A key without an
            // underscore is kept whole, since indexOf returns -1 and substring(0) returns the full
            // string.
            return BitmapLoader.this.getSize(key, checker);
        }

        // The checker must be a RequestCancelChecker. It is cast without a check after drawing, so
        // any other CancelChecker throws ClassCastException there.
        @Override
        public void loadTile(@NonNull String key, @NonNull Rect source, @NonNull Rect dest, @NonNull Bitmap out, boolean base, @NonNull CancelChecker checker)
        {
            // Strip the prefix up to the first underscore.
            key = key.substring(key.indexOf("_") + 1);

            // A cached whole image is copied unscaled to the top-left of out. A thumbnail is only
            // used when out is no wider than THUMB_MAX_SIZE, so it is never drawn small into a
            // larger buffer.
            if (base) {
                // Return if a whole image is already loaded.
                Bitmap baseImage = getBaseImageFromCache(key);
                if (baseImage == null && out.getWidth() <= THUMB_MAX_SIZE) {
                    baseImage = getThumbnailFromCache(key);
                }
                if (baseImage != null) {
                    new Canvas(out).drawBitmap(baseImage, 0, 0, new Paint());
                    return;
                }
            }

            // Base-mode failures are rethrown as DrawBaseTileError so callers can tell them from
            // tile failures. A LoadError also gets the source rectangle attached.
            try {
                if (base) {
                    onDrawBaseImage(key, dest, out, checker);
                }
                else {
                    onDrawTile(key, source, dest, out, checker);
                }
            }
            catch (DrawTileError e) {
                throw base ? new DrawBaseTileError(e) : e;
            }
            catch (LoadError e) {
                throw base ? new DrawBaseTileError(e, source) : new DrawTileError(e, source);
            }

            // Don't have to cache the bitmap, if base image not loaded.
            if (((RequestCancelChecker) checker).isCancelled() || !base) {
                return;
            }

            // When a full-size copy goes into the base cache, it is reused below as the source for
            // the thumbnail.
            Bitmap baseCopy = null;

            // Base image cache modification.
            if (mBaseImageCache != null) {
                // The copy is sized to dest, not to out, so only the dest-sized region at the
                // top-left is cached. A separate bitmap keeps later writes to out from changing
                // the cache entry.
                baseCopy = Bitmap.createBitmap(dest.width(), dest.height(), Bitmap.Config.ARGB_8888);
                new Canvas(baseCopy).drawBitmap(out, 0, 0, new Paint());
                putBaseImageToCache(key, baseCopy);
            }

            // Thumbnail image cache modification.
            if (mThumbnailCache != null && getThumbnailFromCache(key) == null) {
                // With no base cache, the dest region of out is scaled straight into a thumbnail
                // that keeps the aspect ratio.
                if (baseCopy == null) {
                    Rect thumbRect = Calculator.fitInside(dest.width(), dest.height(), THUMB_MAX_SIZE, THUMB_MAX_SIZE);
                    baseCopy = Bitmap.createBitmap(thumbRect.width(), thumbRect.height(), Bitmap.Config.ARGB_8888);
                    new Canvas(baseCopy).drawBitmap(out, dest, thumbRect, new Paint());
                }
                else if (out.getWidth() > THUMB_MAX_SIZE) {
                    Rect thumbRect = Calculator.fitInside(baseCopy.getWidth(), baseCopy.getHeight(), THUMB_MAX_SIZE, THUMB_MAX_SIZE);
                    baseCopy = Bitmap.createScaledBitmap(baseCopy, thumbRect.width(), thumbRect.height(), true);
                }
                // Reached only when no thumbnail was cached for this key, so an existing thumbnail
                // is never replaced.
                putThumbnailToCache(key, baseCopy);
            }
        }
    };

    /**
     * Returns true if specified checker is cancelled.
     */
    public boolean isCancelled(@Nullable CancelChecker checker)
    {
        // A null checker counts as never cancelled.
        return checker != null && checker.isCancelled();
    }

    /**
     * Closes the loader as a fallback when it is collected. An IOException is only logged, and
     * super.finalize always runs.
     */
    @Override
    public void finalize() throws Throwable
    {
        try {
            close();
        }
        catch (IOException e) {
            CgvLog.log(e);
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Gets the tile size.
     */
    @Nullable
    public TileSize getTileSize()
    {
        return TileSize.LARGE;
    }

    /**
     * Gets the tile size for base image.
     */
    @NonNull
    public TileSize getBaseTileSize()
    {
        return TileSize.LARGE;
    }

    /**
     * Updates the size of base image cache.
     *
     * @param size Cache size; 0 or less disables the cache.
     */
    public void setBaseImageCache(int size)
    {
        // Existing entries are evicted before the cache is replaced. A size of 0 or less leaves it
        // null, so lookups return null and puts are skipped.
        clearBaseImageCache();
        if (size <= 0) {
            mBaseImageCache = null;
        }
        else {
            mBaseImageCache = new BitmapCache<String>(size);
        }
    }

    /**
     * Same rules as setBaseImageCache: old entries are evicted, and a size of 0 or less disables
     * the thumbnail cache.
     */
    public void setThumbnailCache(int size)
    {
        clearThumbnailCache();
        if (size <= 0) {
            mThumbnailCache = null;
        }
        else {
            mThumbnailCache = new BitmapCache<String>(size);
        }
    }

    public void clearBaseImageCache()
    {
        if (mBaseImageCache != null) {
            mBaseImageCache.evictAll();
        }
    }

    public void clearThumbnailCache()
    {
        if (mThumbnailCache != null) {
            mThumbnailCache.evictAll();
        }
    }

    /**
     * 0 means the cache is disabled.
     */
    public int getBaseImageCacheSize()
    {
        return mBaseImageCache != null ? mBaseImageCache.maxSize() : 0;
    }

    public int getThumbnailCacheSize()
    {
        return mThumbnailCache != null ? mThumbnailCache.maxSize() : 0;
    }

    /**
     * Cached Size getter.
     */
    @Nullable
    private Size getSize(@NonNull String key, @Nullable CancelChecker checker)
    {
        // A cached size is returned even if the checker is already cancelled. Null results are not
        // cached, so a failed lookup calls onGetSize again next time.
        Size size = mSizeCache.get(key);
        if (size != null) {
            return size;
        }

        try {
            size = onGetSize(key, checker);
        }
        catch (Throwable e) {
            // Every throwable leaves here as GetSizeError. OutOfMemoryError gets its own code,
            // separate from other unexpected throwables.
            throw (e instanceof GetSizeError)
                  ? (GetSizeError) e
                  : (e instanceof LoadError)
                    ? new GetSizeError((LoadError) e)
                    : (e instanceof OutOfMemoryError)
                      ? new GetSizeError(1, key, e)
                      : new GetSizeError(999999, key, e);
        }

        // Cache fetched size, if available.
        if (size != null) {
            // mSizeCache is never cleared, so a key's size must stay fixed for the loader's
            // lifetime.
            mSizeCache.put(key, size);
        }
        return size;
    }

    @Nullable
    private Bitmap getBaseImageFromCache(@NonNull String key)
    {
        return (mBaseImageCache != null) ? mBaseImageCache.get(key) : null;
    }

    @Nullable
    private Bitmap getThumbnailFromCache(@NonNull String key)
    {
        return (mThumbnailCache != null) ? mThumbnailCache.get(key) : null;
    }

    private void putBaseImageToCache(@NonNull String key, @NonNull Bitmap bitmap)
    {
        if (mBaseImageCache != null) {
            mBaseImageCache.put(key, bitmap);
        }
    }

    private void putThumbnailToCache(@NonNull String key, @NonNull Bitmap bitmap)
    {
        if (mThumbnailCache != null) {
            mThumbnailCache.put(key, bitmap);
        }
    }

    /**
     * Whole image size getter.
     *
     * @param key Image key, or any desired identifier.
     * @return Non-null size object. Null if failed.
     */
    @Nullable
    public Size loadPseudoSize(@NonNull String key)
    {
        // Here it is the same as loadSize. Subclasses may override it.
        return this.loadSize(key);
    }

    @Nullable
    public Size loadSize(@NonNull String key)
    {
        return this.loadSize(key, null);
    }

    /**
     * Whole image size getter.
     *
     * @param key Image key, or any desired identifier.
     * @param checker Nullable checker.
     * @return Non-null size object. Null if failed.
     */
    @Nullable
    public Size loadSize(@NonNull String key, @Nullable CancelChecker checker)
    {
        return getSize(key, checker);
    }

    /**
     * Bitmap loader without rotation.
     *
     * @param key Image key, or any desired identifier.
     * @return Whole image as bitmap rectangle. Null if failed.
     * @throws LoadError If loading failed.
     */
    @Nullable
    public Bitmap load(@NonNull String key) throws LoadError
    {
        return this.load(key, null);
    }

    /**
     * Bitmap loader without rotation.
     *
     * @param key Image key, or any desired identifier.
     * @param checker Nullable checker.
     * @return Whole image as bitmap rectangle. Null if failed.
     * @throws LoadError If loading failed.
     */
    @Nullable
    public Bitmap load(@NonNull String key, @Nullable CancelChecker checker) throws LoadError
    {
        return this.load(key, new LoadOptions(), checker);
    }

    /**
     * Bitmap loader.
     *
     * @param key Image key, or any desired identifier.
     * @param options Optional options.
     * @param checker Nullable checker.
     * @return Whole image as bitmap rectangle. Null if failed.
     * @throws LoadError If loading failed.
     */
    @Nullable
    public Bitmap load(@NonNull String key, @NonNull LoadOptions options, @Nullable CancelChecker checker) throws LoadError
    {
        // An unknown size gives null rather than an exception.
        Size originalSize = getSize(key, checker);
        if (originalSize == null) {
            return null;
        }

        // Get destination size.
        int destWidth = options.width;
        int destHeight = options.height;
        // Each axis falls back to the original size on its own. For example, original 1024x512
        // with width 300 and height 0 is fitted into 300x512.
        if (destWidth <= 0) {
            destWidth = originalSize.width;
        }
        if (destHeight <= 0) {
            destHeight = originalSize.height;
        }
        Rect destRect = options.keepAspectRatio
                      ? Calculator.fitInside(originalSize.width, originalSize.height, destWidth, destHeight)
                      : Calculator.scaleToFit(originalSize.width, originalSize.height, destWidth, destHeight);

        // Always ARGB_8888, whatever rgb565Supported returns.
        Bitmap bmp = Bitmap.createBitmap(destRect.width(), destRect.height(), Bitmap.Config.ARGB_8888);
        try {
            if (options.drawBaseImage) {
                onDrawBaseImage(key, destRect, bmp, checker);
            }
            else {
                onDrawTile(key, new Rect(0, 0, originalSize.width, originalSize.height), destRect, bmp, checker);
            }
        }
        catch (Throwable e) {
            // Any throwable, including errors from the subclass, is wrapped in a LoadError for
            // this key.
            throw LoadError.wrap(key, e);
        }

        // A cancelled load drops the drawn bitmap.
        return isCancelled(checker) ? null : bmp;
    }

    /**
     * @see #loadThumbnail(String, boolean)
     */
    @Nullable
    public Bitmap loadThumbnail(@NonNull String key) throws LoadError
    {
        return this.loadThumbnail(key, false);
    }

    /**
     * Thumbnail loader for tile based image, to keep browsing run smoothly.
     *
     * @param key Image key, or any desired identifier.
     * @param noLoad Do not load thumbnail bitmap if true.
     * @return Thumbnail, whole snapshot bitmap rectangle. Null if failed or noLoad true.
     * @throws LoadError If loading failed.
     */
    @Nullable
    public Bitmap loadThumbnail(@NonNull String key, boolean noLoad) throws LoadError
    {
        return this.loadThumbnail(key, noLoad, null);
    }

    /**
     * Thumbnail loader for tile based image, to keep browsing run smoothly.
     *
     * @param key Image key, or any desired identifier.
     * @param noLoad Do not load thumbnail bitmap if true.
     * @param checker Nullable checker.
     * @return Thumbnail, whole snapshot bitmap rectangle. Null if failed or noLoad true.
     * @throws LoadError If loading failed.
     */
    @Nullable
    public Bitmap loadThumbnail(@NonNull String key, boolean noLoad, @Nullable CancelChecker checker) throws LoadError
    {
        // The cache is checked before noLoad, so noLoad still returns a thumbnail that is already
        // cached.
        Bitmap cached = getThumbnailFromCache(key);
        if (cached != null) {
            return cached;
        }
        if (noLoad) {
            return null;
        }

        Size originalSize = getSize(key, checker);
        if (originalSize == null) {
            return null;
        }
        Rect sourceRect = new Rect(0, 0, originalSize.width, originalSize.height);
        // Thumbnails are drawn through onDrawTile from the full source rectangle, not from the
        // base image.
        Rect destRect = Calculator.fitInside(originalSize.width, originalSize.height, THUMB_MAX_SIZE, THUMB_MAX_SIZE);
        Bitmap bmp = Bitmap.createBitmap(destRect.width(), destRect.height(), Bitmap.Config.ARGB_8888);

        try {
            onDrawTile(key, sourceRect, destRect, bmp, checker);
        }
        catch (Throwable e) {
            throw LoadError.wrap(key, e);
        }
        // Cancelled results are not cached.
        if (isCancelled(checker)) {
            return null;
        }

        // Stored under the unprefixed key, so the listener's thumbnail lookups for "prefix_key"
        // hit this entry.
        putThumbnailToCache(key, bmp);
        return bmp;
    }

    /**
     * Bitmap drawer method.
     * Must implement this, for drawing the whole image.
     *
     * @param key Image key, specified by the implementation.
     * @param source Source rectangle in whole image, used for the source region for tiles.
     * @param dest Destination rectangle, output bitmap rectangle.
     * @param out Empty bitmap to draw on.
     * @param checker Nullable checker.
     * @throws DrawTileError If it failed loading images.
     */
    public abstract void onDrawTile(@NonNull String key, @NonNull Rect source, @NonNull Rect dest, @NonNull Bitmap out, @Nullable CancelChecker checker);

    /**
     * Whole image size getter method.
     * Must implement this, for getting whole image size.
     *
     * @param key Image key, specified by the implementation.
     * @param checker Nullable checker.
     * @return Non-null size object. Null if failed.
     */
    @Nullable
    public abstract Size onGetSize(@NonNull String key, @Nullable CancelChecker checker);

    /**
     * Bitmap base images drawer method.
     * Default implementation draws the whole image into the destination rectangle.
     *
     * @param key Image key, specified by the implementation.
     * @param dest Destination rectangle, output bitmap rectangle.
     * @param out Empty bitmap to draw on.
     * @param checker Nullable checker.
     * @throws DrawTileError If it failed loading images.
     */
    public void onDrawBaseImage(@NonNull String key, @NonNull Rect dest, @NonNull Bitmap out, @Nullable CancelChecker checker)
    {
        // Get the whole image size, and return if it failed.
        Size originalSize = getSize(key, checker);
        // When the size is unknown, out is left untouched and no error is raised.
        if (originalSize == null) {
            return;
        }

        onDrawTile(key, new Rect(0, 0, originalSize.width, originalSize.height), dest, out, checker);
    }

    /**
     * Whether images may be loaded in RGB565 encoding.
     *
     * @return False by default.
     */
    public boolean rgb565Supported()
    {
        return false;
    }

    /**
     * Gets the tile load listener.
     */
    @NonNull
    public TileLoader.TileLoadListener getTileLoadListener()
    {
        return mTileLoadListener;
    }

    /**
     * Options for {@link #load(String, LoadOptions, CancelChecker)}.
     */
    public static class LoadOptions
    {
        /**
         * Destination width.
         * If different from original, bitmap will be resized.
         * Values <= 0 are ignored.
         * Default = 0
         */
        public int width = 0;

        /**
         * Destination height.
         * If different from original, bitmap will be resized.
         * Values <= 0 are ignored.
         * Default = 0
         */
        public int height = 0;

        /**
         * If this is true, returning bitmap aspect will be kept same as original one.
         * If false, resized bitmap will be returned as is, doesn't matter how different
         * they become. For example:
         *
         * Original: (1024x512)
         * Width: 5000, height: 3000
         * Output with keepRatio false: (5000x3000) <- image will be stretched wide
         * Output with keepRatio true : (5000x2500) <- keeps ratio.
         *
         * This has no effect if neither {@link #width} nor {@link #height} is set.
         * Default = true
         */
        public boolean keepAspectRatio = true;

        /**
         * Draws the base image, if set true.
         * Otherwise, actual page image will be loaded.
         * Default = false
         */
        public boolean drawBaseImage = false;

        public LoadOptions()
        {
        }
    }
}

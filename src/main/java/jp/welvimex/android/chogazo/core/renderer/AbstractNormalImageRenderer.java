/*
 * Draws regions of raster images into a caller's bitmap, with subclasses supplying a stream for
 * each data name. loadSize decodes only the header, once per name, and stores the size and MIME
 * type. drawImageRegion then uses the stored MIME type to choose between region decoding through a
 * possibly cached decoder and full decoding with optional whole-bitmap caching. Stream opening for
 * a name is serialized through LockObject, and a null stream or null decode result becomes a
 * LoadError. Call loadSize before drawing a name, because without a stored MIME type region
 * decoding is never chosen.
 */
package jp.welvimex.android.chogazo.core.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.welvimex.android.brdex.BitmapRegionDecoder;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.chogazo.core.error.LoadError;
import jp.welvimex.android.chogazo.core.util.BitmapCache;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.ramen.Calculator;
import jp.welvimex.android.ramen.Size;

/**
 * 通常画像をレンダリングするクラスです。
 */
abstract public class AbstractNormalImageRenderer {

    /**
     * Region decoding is tried only for these types; any other or unknown type falls back to full
     * decoding.
     */
    public static final String[] SUPPORTED_MIME_TYPES = {"image/png", "image/jpeg"};

    /**
     * Static, so only one decodeStream inside decodeBitmapWithConfig runs at a time across all
     * renderers, even for different names.
     */
    public static final Object decodeLock = new Object();

    /**
     * Filled by loadSize and read by drawImageRegion to choose the decode path.
     */
    public final Map<String, String> mimeTypes = new ConcurrentHashMap<>();
    /**
     * Nothing here removes entries, so the first size measured for a name is returned for the life
     * of the instance.
     */
    public final Map<String, Size> sizes = new ConcurrentHashMap<>();

    public final boolean useRegionDecoder;
    public final boolean useBitmapCache;
    public final LruCacheWrapper<BitmapRegionDecoder> regionDecoderCache;
    public final BitmapCache<String> bitmapCache;

    /**
     * Builder defaults turn region decoding and bitmap caching on but supply no caches.
     */
    public AbstractNormalImageRenderer() {
        this(new NormalImageRendererParams.Builder().build());
    }

    public AbstractNormalImageRenderer(@NonNull final NormalImageRendererParams params) {

        this.useRegionDecoder = params.useRegionDecoder;
        this.useBitmapCache = params.useBitmapCache;
        this.regionDecoderCache = params.regionDecoderCache;
        this.bitmapCache = params.bitmapCache;
    }

    /**
     * ストリームオープンを行います。
     *
     * @param data データ名
     * @return データのストリーム (オープンできない場合はnull)
     */
    @Nullable
    public abstract InputStream openStream(@NonNull final String data)
            throws IOException;

    /**
     * 画像のサイズを取得します。
     *
     * @param data データ名
     * @return 画像のサイズ
     */
    @NonNull
    public Size loadSize(@NonNull final String data) {

        Size result = sizes.get(data);

        if (result != null) {
            return result;
        }

        long start = System.currentTimeMillis();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so outWidth, outHeight and outMimeType are filled without
        // allocating pixels, and decodeStream's result is ignored.
        options.inJustDecodeBounds = true;

        // 同一データに対するストリームのオープンをデータ毎に同期する
        synchronized (LockObject.getLock(data)) {

            InputStream input = null;
            try {
                input = openStream(data);
                checkStream(data, input);
                BitmapFactory.decodeStream(input, null, options);

            } catch (IOException e) {

                // IOExceptions from opening or reading become GetSizeError 1501, while a null
                // stream raises LoadError from checkStream.
                throw new GetSizeError(1501, data, e);

            } finally {

                IoUtils.closeQuietly(input);
            }

            long end = System.currentTimeMillis();
        }

        // An unrecognized header leaves outMimeType null, so LoadError 1500 is raised, nothing is
        // cached and a later call tries again; ConcurrentHashMap would also reject a null value.
        checkNotNull(data, options.outMimeType);
        mimeTypes.put(data, options.outMimeType);

        // These are full-image dimensions, before any sampling.
        result = new Size(options.outWidth, options.outHeight);
        sizes.put(data, result);

        return result;
    }

    /**
     * 画像を描画します。
     *
     * @param data         データ名
     * @param sourceRect   元画像の描画エリア
     * @param destRect     出力先の描画エリア
     * @param bitmapBuffer イメージの描画先
     */
    public void drawImageRegion(@NonNull final String data,
                                @NonNull Rect sourceRect,
                                @NonNull final Rect destRect,
                                @NonNull final Bitmap bitmapBuffer) {

        final long start = System.currentTimeMillis();

        // 部分デコードに対応したMIMEタイプかどうか
        boolean regionDecodable = false;

        // With region decoding off, every draw takes the full-decode path whatever the MIME type.
        if (useRegionDecoder) {
            for (String s : SUPPORTED_MIME_TYPES) {
                if (s.equals(mimeTypes.get(data))) {
                    regionDecodable = true;
                    break;
                }
            }
        }

        if (regionDecodable) {

            boolean fastPath = false;

            if (destRect.left == 0 && destRect.top == 0) {

                // For example, a 1024x768 source into a 256x192 destination at the origin gives
                // remainders 0 and ratios 4 and 4, a power of two, so fastPath is true; a 300-wide
                // destination leaves a remainder of 124 and takes the scaling path.
                final int reminderWidth = sourceRect.width() % destRect.width();
                final int reminderHeight = sourceRect.height() % destRect.height();
                final int divisionalSquare = sourceRect.width() / destRect.width();
                final int divisionalHeight = sourceRect.height() / destRect.height();

                fastPath = (reminderWidth == 0 && reminderHeight == 0)
                        && (divisionalSquare == divisionalHeight)
                        && Calculator.isPowerOfTwo(divisionalSquare);
            }

            // Both axes shrink by the same power-of-two factor, so the decoded region lands at
            // (0,0) of bitmapBuffer with no scaling.
            if (fastPath) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                options.inBitmap = bitmapBuffer;
                options.inSampleSize = Calculator.calculateInSampleSizeForRects(sourceRect, destRect);

                Bitmap sourceBitmap = getRegionDecoder(data).decodeRegion(sourceRect,
                        options);

                checkNotNull(data, sourceBitmap);

                // If the decoder did not reuse bitmapBuffer, its result is copied in unscaled at
                // the origin; if it did, the pixels are already in place.
                if (sourceBitmap != bitmapBuffer) {

                    Canvas canvas = new Canvas(bitmapBuffer);
                    Paint paint = new Paint();
                    canvas.drawBitmap(sourceBitmap, 0, 0, paint);
                }

            } else {

                // The subsampled region is decoded, then Canvas scales it into destRect, which may
                // lie anywhere in bitmapBuffer.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = Calculator.calculateInSampleSizeForRects(sourceRect, destRect);
                Bitmap sourceBitmap = getRegionDecoder(data).decodeRegion(sourceRect, options);
                checkNotNull(data, sourceBitmap);

                // The whole decoded bitmap already covers exactly sourceRect.
                Rect readRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

                Canvas canvas = new Canvas(bitmapBuffer);
                Paint paint = new Paint();
                canvas.drawBitmap(sourceBitmap, readRect, destRect, paint);
            }

        } else {

            // With caching on, sampleSize stays 1 so the stored bitmap is full resolution and fits
            // any later sourceRect; without caching, the image is decoded subsampled to save
            // memory.
            int sampleSize = 1;
            Bitmap sourceBitmap = null;

            if (useBitmapCache) {

                if (bitmapCache != null) {
                    // A miss leaves sourceBitmap null, so it is decoded below.
                    sourceBitmap = bitmapCache.get(data);
                }

            } else {

                sampleSize = Calculator.calculateInSampleSizeForRects(sourceRect, destRect);
            }

            if (sourceBitmap == null) {
                sourceBitmap = decodeBitmap(data, sampleSize);
            }
            if (useBitmapCache) {
                if (bitmapCache != null) {
                    // Stores the full-resolution bitmap, including one just taken from the cache.
                    bitmapCache.put(data, sourceBitmap);
                }
            } else {
                // Decoded coordinates are scaled by sampleSize, so sourceRect is scaled down the
                // same way.
                sourceRect = new Rect(sourceRect.left / sampleSize, sourceRect.top / sampleSize,
                        sourceRect.right / sampleSize, sourceRect.bottom / sampleSize);
            }

            Canvas canvas = new Canvas(bitmapBuffer);
            Paint paint = new Paint();
            // For example, with sampleSize 2 a sourceRect of (100,100,500,300) has become
            // (50,50,250,150) in the half-size bitmap and is stretched here into destRect.
            canvas.drawBitmap(sourceBitmap, sourceRect, destRect, paint);
        }

        final long end = System.currentTimeMillis();
    }

    /**
     * Holding the name's lock makes concurrent first calls for a name create one decoder when a
     * cache is set; without a cache, each call opens a fresh stream and builds a new decoder.
     */
    @NonNull
    public final BitmapRegionDecoder getRegionDecoder(@NonNull final String data) {

        BitmapRegionDecoder regionDecoder;

        synchronized (LockObject.getLock(data)) {

            regionDecoder = null;

            if (regionDecoderCache != null) {
                regionDecoder = regionDecoderCache.get(data);
            }

            if (regionDecoder == null) {
                InputStream input = null;
                try {
                    input = openStream(data);
                    checkStream(data, input);
                    regionDecoder = BitmapRegionDecoder.newInstance(input, false);
                    checkNotNull(data, regionDecoder);
                } catch (IOException e) {
                    // Uses the same code as loadSize but raises LoadError.
                    throw new LoadError(1501, data, e);
                } finally {
                    IoUtils.closeQuietly(input);
                }
                if (regionDecoderCache != null) {
                    // A value of another type under this key, which get reads as null, is
                    // replaced.
                    regionDecoderCache.cache.put(data, regionDecoder);
                }
            }
        }

        return regionDecoder;
    }

    /**
     * メモリオーバー時はConfig.RGB_565で再度デコードし、
     * それでもメモリオーバーが発生した場合にLoadErrorを上げます。
     *
     * @param data         データ名
     * @param inSampleSize サンプリングサイズ
     */
    @NonNull
    public Bitmap decodeBitmap(@NonNull final String data, final int inSampleSize) {

        // ARGB_8888 takes 4 bytes per pixel and RGB_565 takes 2 with no alpha, so a 4000x3000
        // image at sample size 1 needs about 48 MB and then 24 MB on retry; LoadError is not
        // caught and passes straight out.
        try {

            return decodeBitmapWithConfig(data, Bitmap.Config.ARGB_8888, inSampleSize);

        } catch (OutOfMemoryError e) {

            // RGB_565で再試行する
        }

        try {

            return decodeBitmapWithConfig(data, Bitmap.Config.RGB_565, inSampleSize);

        } catch (OutOfMemoryError e) {

            // Code 1 means memory ran out in both configs.
            throw new LoadError(1, data, e);
        }
    }

    /**
     * 指定されたConfigでBitmapをデコードして画像を取得します。
     */
    @NonNull
    public Bitmap decodeBitmapWithConfig(@NonNull final String data,
                                         @NonNull final Bitmap.Config inPreferredConfig,
                                         final int inSampleSize) throws LoadError {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This is a preference, and the decoder may pick another config.
        options.inPreferredConfig = inPreferredConfig;
        options.inSampleSize = inSampleSize;

        // Each call opens a new stream; decodeLock is taken here only while already holding the
        // name's lock.
        synchronized (LockObject.getLock(data)) {
            InputStream input = null;
            try {
                input = openStream(data);
                checkStream(data, input);
                final Bitmap bitmap;
                synchronized (decodeLock) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                }
                checkNotNull(data, bitmap);
                return bitmap;
            } catch (IOException e) {
                throw new LoadError(1501, data, e);
            } finally {
                IoUtils.closeQuietly(input);
            }
        }
    }

    /**
     * A subclass returning null for a name it cannot open surfaces as LoadError 1010, even during
     * loadSize.
     */
    public static void checkStream(@NonNull final String data,
                                   @Nullable final InputStream input) {
        if (input == null) {
            throw new LoadError(1010, data);
        }
    }

    /**
     * Null decode results and null decoders become LoadError 1500.
     */
    public static void checkNotNull(@NonNull final String data,
                                    @Nullable final Object target) {
        if (target == null) {
            throw new LoadError(1500, data);
        }
    }
}

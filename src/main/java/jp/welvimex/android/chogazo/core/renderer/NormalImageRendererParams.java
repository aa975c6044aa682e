/*
 * Holds the settings that AbstractNormalImageRenderer copies in its constructor; build copies the
 * four used Builder fields, which default to region decoding and bitmap caching on with no caches.
 */
package jp.welvimex.android.chogazo.core.renderer;

import androidx.annotation.NonNull;

import jp.welvimex.android.brdex.BitmapRegionDecoder;
import jp.welvimex.android.chogazo.core.util.BitmapCache;

public class NormalImageRendererParams {

    public boolean useRegionDecoder;
    public boolean useBitmapCache;
    /**
     * When null, no region decoder is reused, so each region draw opens the stream and builds a
     * new decoder.
     */
    public LruCacheWrapper<BitmapRegionDecoder> regionDecoderCache;
    /**
     * Read only when useBitmapCache is true; a null cache then means full decodes are neither
     * reused nor stored, yet still run at sample size 1.
     */
    public BitmapCache<String> bitmapCache;

    public NormalImageRendererParams() {
    }

    public static class Builder {

        public boolean useRegionDecoder = true;
        public boolean useBitmapCache = true;
        public LruCacheWrapper<BitmapRegionDecoder> regionDecoderCache;
        public BitmapCache<String> bitmapCache;
        /**
         * Set by the loaders. Region decoders are cached whenever regionDecoderCache is given, and
         * this renderer draws no SVG, so neither flag changes the built params.
         */
        public boolean autoCacheBitmapRegionDecoder;
        public boolean autoCacheSvg;

        @NonNull
        public NormalImageRendererParams build() {

            final NormalImageRendererParams params = new NormalImageRendererParams();
            params.useRegionDecoder = useRegionDecoder;
            params.useBitmapCache = useBitmapCache;
            params.regionDecoderCache = regionDecoderCache;
            params.bitmapCache = bitmapCache;
            return params;
        }
    }
}
